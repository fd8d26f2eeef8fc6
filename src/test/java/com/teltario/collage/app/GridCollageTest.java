/*
 * Drives CollageActivity, the grid collage editor, through templates, ratios, saving, drafts,
 * stickers, text styling, recreation from saved state, and touch gestures on its photos. Each test
 * makes solid-colour JPEGs with photo, opens the editor with openEditor, and waits with await,
 * which keeps running the main looper because much of the editor's work finishes later. Results
 * are read from the saved JPEG in the files folder, the draft file, started intents or views.
 * photo, await, save, savedPicture, near, phoneStorage and drag are public static;
 * EntryActivitiesTest calls photo and await.
 */
package com.teltario.collage.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.draft.model.DraftUtils;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.share.ShareActivity;
import com.teltario.collage.ui.CollageImageLayout;
import com.teltario.collage.ui.CollageImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GridCollageTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with both storage permissions and the registered storage stats, in that
        // order, before any editor is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phoneStorage();
    }

    /** The phone's storage has room, as the editor checks before it saves. */
    public static void phoneStorage() {
        // The external storage directory gets 100000 blocks in total, free and available, so a
        // free-space check finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    public static String photo(Application app, String name, int color) throws Exception {
        // A 120 by 120 bitmap filled with one colour is written as a JPEG at quality 95 to
        // name.jpg in the external files folder. A second call with the same name overwrites the
        // file.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getExternalFilesDir(null), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // decoded once here, on the main thread, so the native graphics runtime is set up there
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        return file.getPath();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Each of up to 400 rounds runs the main looper's due tasks and then sleeps 25 ms, about
        // 10 seconds in all. The sleep lets other threads go on. The condition is called once more
        // after the loop, so a late success still passes and a timeout fails with "timed out".
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    private CollageActivity openEditor(String... paths) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (String path : paths) {
            list.add(path);
        }
        // Because of request_save_filename "grid", the saves below land in getFilesDir as
        // grid.jpg, then grid(2).jpg.
        Intent intent = new Intent(app, CollageActivity.class)
                .putStringArrayListExtra("CollageStringPathArray", list)
                .putExtra("request_save_filename", "grid");
        // the window gets the focus once laid out, as on a phone
        ActivityController<CollageActivity> controller = Robolectric.buildActivity(CollageActivity.class, intent).setup()
                .windowFocusChanged(true);
        final CollageActivity activity = controller.get();
        // The wait covers the cell count and the last cell's drawable only. For three paths that
        // means three CollageImageLayouts, with the third one's image set.
        await(() -> cells(activity).size() == paths.length
                && ((CollageImageView) cells(activity).get(paths.length - 1).getChildAt(0)).getDrawable() != null);
        return activity;
    }

    /** The photo cells of the grid (the block container also holds the divider handles). */
    private static ArrayList<ViewGroup> cells(CollageActivity activity) {
        ArrayList<ViewGroup> cells = new ArrayList<>();
        ViewGroup blocks = activity.getBlockContainer();
        // The null check gives an empty list, not an exception, while the block container does not
        // exist yet.
        for (int i = 0; blocks != null && i < blocks.getChildCount(); i++) {
            if (blocks.getChildAt(i) instanceof CollageImageLayout) {
                cells.add((ViewGroup) blocks.getChildAt(i));
            }
        }
        return cells;
    }

    /** Save, and confirm the size in the dialog that the first save shows. */
    public static void save(android.app.Activity activity) throws Exception {
        activity.findViewById(R.id.save_btn).performClick();
        // The main looper is idled after the click so any dialog exists before it is looked for.
        // When no AlertDialog is showing, as on a save that asks nothing, the click alone saves.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /** The picture that a save wrote, read once the save is over: the editor then opens the share page, or leaves. */
    public static Bitmap savedPicture(android.app.Activity activity, File file) throws Exception {
        boolean[] shared = {false};
        // shared is a one-element array because the lambda cannot assign a local.
        // getNextStartedActivity removes each intent it returns, so the |= keeps the finding after
        // that intent is gone. The file is decoded only once ShareActivity has started or the
        // editor is finishing.
        await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            shared[0] |= next != null && ShareActivity.class.getName().equals(next.getComponent().getClassName());
            return shared[0] || activity.isFinishing();
        });
        return BitmapFactory.decodeFile(file.getPath());
    }

    public static boolean near(int a, int b) {
        // Each channel must differ by less than 40, which allows for JPEG loss. (230,20,25)
        // against RED (255,0,0) gives 25, 20 and 25 and counts as near; (200,60,0) misses on
        // green.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    @Test
    public void aGridOfThreePhotosIsSavedAsAJpegThatShowsThemWithItsDraftThenShared() throws Exception {
        CollageActivity activity = openEditor(photo(app, "red", Color.RED), photo(app, "green", Color.GREEN),
                photo(app, "blue", Color.BLUE));
        save(activity);
        final File saved = new File(app.getFilesDir(), "grid.jpg");
        // The share screen is started for result. peek leaves the intent in place for the read on
        // the next line.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(saved.getPath(), share.getStringExtra("INTENT_EXTRA_IMAGE_PATH"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        boolean red = false, green = false, blue = false;
        // Every fourth pixel in each direction is sampled. A photo counts as present once a single
        // sample is near its colour.
        for (int y = 0; y < picture.getHeight(); y += 4) {
            for (int x = 0; x < picture.getWidth(); x += 4) {
                int p = picture.getPixel(x, y);
                red |= near(p, Color.RED);
                green |= near(p, Color.GREEN);
                blue |= near(p, Color.BLUE);
            }
        }
        assertTrue("red photo", red);
        assertTrue("green photo", green);
        assertTrue("blue photo", blue);

        // the draft, read back, reopens the same template with the same photos
        HashMap<String, Object> draft = DraftUtils.readDraftFile(app, "grid.txt");
        // template_id and activity are read back as strings, and originalreturnid must name the
        // green photo's file.
        assertEquals("301", draft.get("template_id"));
        assertEquals("0", draft.get("activity"));
        assertTrue(String.valueOf(draft.get("originalreturnid")).contains("green.jpg"));
    }

    /** Each choice of the ratio popup gives the collage the shape that its placeholder shows. */
    @Test
    public void eachRatioGivesTheShapeItsPlaceholderShows() throws Exception {
        CollageActivity activity = openEditor(photo(app, "w", Color.RED), photo(app, "t", Color.GREEN));
        // Choices 1 to 4 are the popup's children at those indices; child 0 is never clicked.
        for (int choice = 1; choice < 5; choice++) {
            activity.findViewById(R.id.ratio_button).performClick();
            ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
            ImageView button = (ImageView) popup.getChildAt(choice);
            Bitmap art = ((BitmapDrawable) button.getDrawable()).getBitmap();
            // The rect starts inverted, with left and top at the art's size and right and bottom
            // at 0. Union over each opaque pixel then grows it into the bounding box of the drawn
            // shape.
            Rect shape = new Rect(art.getWidth(), art.getHeight(), 0, 0);
            for (int y = 0; y < art.getHeight(); y++) {
                for (int x = 0; x < art.getWidth(); x++) {
                    if (Color.alpha(art.getPixel(x, y)) > 0) {
                        shape.union(x, y);
                    }
                }
            }
            button.performClick();
            // The ratio change rebuilds the cells in an async task, so the wait needs both the
            // task finished and two cells back.
            await(() -> !CollageActivity.isAsyncTaskRunning() && cells(activity).size() == 2);
            View collage = activity.getBlockContainer();
            // Only orientation is compared. Art boxed at 40 by 20 needs a collage wider than tall;
            // a 30 by 30 square needs one that is not.
            assertEquals("choice " + choice, shape.width() > shape.height(), collage.getWidth() > collage.getHeight());
        }
    }

    @Test
    public void eachTemplateTilesTheCanvasWithOneCellAPhotoAndNoOverlap() throws Exception {
        CollageActivity activity = openEditor(photo(app, "a", Color.RED), photo(app, "b", Color.GREEN),
                photo(app, "c", Color.BLUE));
        for (int template = 1; template <= 3; template++) {
            // Each await lets the previous template's task end before onClickTemplate is called
            // directly with 300 + template, giving ids 301 to 303.
            await(() -> !CollageActivity.isAsyncTaskRunning());
            activity.onClickTemplate(1, template, 300 + template);
            final int id = 300 + template;
            await(() -> cells(activity).size() == 3 && !CollageActivity.isAsyncTaskRunning());
            ArrayList<ViewGroup> blocks = cells(activity);
            long area = 0;
            int right = 0, bottom = 0;
            for (int i = 0; i < 3; i++) {
                View cell = blocks.get(i);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
                area += (long) lp.width * lp.height;
                right = Math.max(right, lp.leftMargin + lp.width);
                bottom = Math.max(bottom, lp.topMargin + lp.height);
                for (int j = 0; j < i; j++) {
                    ViewGroup.MarginLayoutParams o = (ViewGroup.MarginLayoutParams) blocks.get(j).getLayoutParams();
                    // Two cells overlap only if they share more than 1 pixel on both axes.
                    // Touching edges or one pixel of rounding give 0 or 1 and pass.
                    int overlapX = Math.min(lp.leftMargin + lp.width, o.leftMargin + o.width) - Math.max(lp.leftMargin, o.leftMargin);
                    int overlapY = Math.min(lp.topMargin + lp.height, o.topMargin + o.height) - Math.max(lp.topMargin, o.topMargin);
                    assertTrue("template " + id + " cells " + i + "," + j + " overlap", overlapX <= 1 || overlapY <= 1);
                }
            }
            // the cells fill the canvas they span, up to the rounding of each cell
            assertEquals("template " + id, (double) right * bottom, area, right * 6.0 + bottom * 6.0);
        }
    }

    @Test
    public void savingTwiceUnderOneNameKeepsBothPictures() throws Exception {
        CollageActivity activity = openEditor(photo(app, "x", Color.YELLOW), photo(app, "y", Color.CYAN));
        save(activity);
        // The first save must have written grid.jpg and closed its size dialog before the second
        // save starts. The second save must write grid(2).jpg, and grid.jpg must still decode.
        await(() -> new File(app.getFilesDir(), "grid.jpg").exists()
                && !ShadowDialog.getLatestDialog().isShowing());
        save(activity);
        await(() -> new File(app.getFilesDir(), "grid(2).jpg").exists());
        assertNotNull(BitmapFactory.decodeFile(new File(app.getFilesDir(), "grid.jpg").getPath()));
    }

    @Test
    public void theBorderButtonShowsTheColourPanelAndThePickedColourIsInTheSavedPicture() throws Exception {
        CollageActivity activity = openEditor(photo(app, "p", Color.RED), photo(app, "q", Color.GREEN));
        activity.findViewById(R.id.corner_button).performClick();
        View panel = activity.findViewById(R.id.background_color_layout);
        assertTrue(panel.isShown());
        // The swatch with id 10001 appears later than the panel, so the test waits for it. After
        // the click, pixel (1,1) of the saved picture must be near black.
        await(() -> panel.findViewById(10001) != null);
        panel.findViewById(10001).performClick();
        save(activity);
        File saved = new File(app.getFilesDir(), "grid.jpg");
        // the border around the photos takes the picked colour
        assertTrue(near(Color.BLACK, savedPicture(activity, saved).getPixel(1, 1)));
    }

    @Test
    public void aGridTemplateAfterTheFreeOneLeavesNoFreePhotosBehind() throws Exception {
        CollageActivity activity = openEditor(photo(app, "f1", Color.RED), photo(app, "f2", Color.GREEN),
                photo(app, "f3", Color.BLUE));
        View templates = activity.findViewById(R.id.template_scroll_view);
        ViewGroup root = activity.getFloatingViewRootLayout();
        // Template 10000 must leave three FloatingView photos on the floating root. Template 10002
        // must then give three grid cells and leave none of them there.
        templates.findViewById(10000).performClick();
        await(() -> !CollageActivity.isAsyncTaskRunning() && freePhotos(root) == 3);
        templates.findViewById(10002).performClick();
        await(() -> !CollageActivity.isAsyncTaskRunning() && cells(activity).size() == 3);
        assertEquals(0, freePhotos(root));
    }

    @Test
    public void theFreeTemplateSavesItsPhotos() throws Exception {
        CollageActivity activity = openEditor(photo(app, "r", Color.RED), photo(app, "b", Color.BLUE));
        activity.findViewById(R.id.template_scroll_view).findViewById(10000).performClick();
        // The save follows only once both photos sit on the floating root and no task is running.
        await(() -> !CollageActivity.isAsyncTaskRunning() && freePhotos(activity.getFloatingViewRootLayout()) == 2);
        save(activity);
        File saved = new File(app.getFilesDir(), "grid.jpg");
        Bitmap picture = savedPicture(activity, saved);
        boolean red = false, blue = false;
        for (int y = 0; y < picture.getHeight(); y += 4) {
            for (int x = 0; x < picture.getWidth(); x += 4) {
                red |= near(picture.getPixel(x, y), Color.RED);
                blue |= near(picture.getPixel(x, y), Color.BLUE);
            }
        }
        assertTrue("red photo", red);
        assertTrue("blue photo", blue);
    }

    private static int freePhotos(ViewGroup root) {
        int count = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // Only direct children of the root that are FloatingViews of type 77 are counted;
            // nested views are not searched.
            count += v instanceof FloatingView && ((FloatingView) v).getType() == 77 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theStickerPanelShowsItsSetTabsAndEveryStickerFitsItsCell() throws Exception {
        CollageActivity activity = openEditor(photo(app, "s1", Color.RED), photo(app, "s2", Color.GREEN));
        activity.findViewById(R.id.selector_op_sticker).performClick();
        GridView grid = activity.findViewById(R.id.sticker_picker_gridview);
        await(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        Rect tabs = new Rect();
        View tabRow = activity.findViewById(R.id.sticker_tab_layout);
        // getGlobalVisibleRect must give a rect as tall as the tab row, so no part of the row is
        // clipped vertically. Each sticker cell may be no taller than the grid's column is wide.
        assertTrue(tabRow.getGlobalVisibleRect(tabs));
        assertEquals(tabRow.getHeight(), tabs.height());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertTrue(grid.getChildAt(i).getHeight() <= grid.getColumnWidth());
        }
    }

    @Test
    public void theStickerGridLetsGoOfItsListWhenOnlyTheStoreTabIsLeft() throws Exception {
        CollageActivity activity = openEditor(photo(app, "k1", Color.RED), photo(app, "k2", Color.GREEN));
        activity.findViewById(R.id.selector_op_sticker).performClick();
        GridView grid = activity.findViewById(R.id.sticker_picker_gridview);
        await(() -> grid.getAdapter() != null);
        // the tabs rebuilt with no pack and no DIY picture left select the store's tab, 0
        activity.setCurrentSelectStickerTabIndex(0);
        activity.updateStickerTab();
        assertNull(grid.getAdapter());
    }

    /** The editor with two photos and a text typed in, the text row's panel {@code button} opened. */
    private CollageActivity editorWithText(String name, int button) throws Exception {
        // Both photos are blue. The text arrives as a result under request code 4 with "after"
        // holding it, and then the named style button opens its panel.
        CollageActivity activity = openEditor(photo(app, name + "1", Color.BLUE), photo(app, name + "2", Color.BLUE));
        activity.findViewById(R.id.selector_op_text).performClick();
        activity.onActivityResult(4, android.app.Activity.RESULT_OK, new Intent().putExtra("after", "HHHHHH"));
        activity.findViewById(button).performClick();
        return activity;
    }

    @Test
    public void aTextColourPickedFromItsStripIsInTheSavedPicture() throws Exception {
        CollageActivity activity = editorWithText("t", R.id.button_text_style_font_color);
        View strip = activity.findViewById(R.id.text_color_scroll_view);
        await(() -> strip.findViewById(10006) != null);
        strip.findViewById(10006).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the swatch's cell, as drawn, shows the colour that it gives
        View cell = (View) strip.findViewById(10006).getParent();
        Bitmap drawn = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new android.graphics.Canvas(drawn));
        assertEquals(AbstractCollageActivity.mColorArray[6], drawn.getPixel(cell.getWidth() / 2, cell.getHeight() / 2));
        // a green background (swatch 45), faded by the Background panel's bar alone, then "No background"
        FloatingView text = activity.getCurrentSelectedFloatingView();
        activity.findViewById(R.id.button_text_style_text_background).performClick();
        View backgrounds = activity.findViewById(R.id.text_background_color_scroll_view);
        await(() -> backgrounds.findViewById(10045) != null);
        backgrounds.findViewById(10045).performClick();
        SeekBar backgroundBar = activity.findViewById(R.id.text_background_alpha_seekbar);
        // Dragging the background bar to 128 must set the background drawable's alpha to 128 and
        // leave the text's alpha at 1.
        drag(backgroundBar, 128);
        assertEquals(128, text.getBackgroundView().getBackground().getAlpha());
        assertEquals(1f, text.getTextView().getAlpha(), 0.01f);
        activity.findViewById(R.id.text_background_nobackground_button).performClick();
        assertTrue(activity.findViewById(R.id.text_background_nobackground_button).isSelected());
        // No background leaves a ColorDrawable of colour 0, which is fully transparent.
        assertEquals(0, ((ColorDrawable) text.getBackgroundView().getBackground()).getColor());
        save(activity);
        File saved = new File(app.getFilesDir(), "grid.jpg");
        Bitmap picture = savedPicture(activity, saved);
        boolean textColour = false;
        boolean green = false;
        // Every second pixel is sampled. The text colour must appear somewhere, and no pixel may
        // be near mColorArray[7].
        for (int y = 0; y < picture.getHeight(); y += 2) {
            for (int x = 0; x < picture.getWidth(); x += 2) {
                textColour |= near(picture.getPixel(x, y), AbstractCollageActivity.mColorArray[6]);
                green |= near(picture.getPixel(x, y), AbstractCollageActivity.mColorArray[7]);
            }
        }
        assertTrue("the text in the picked colour", textColour);
        assertFalse("no background", green);
        // picked again after the save, the bars show the text's values; the Color panel's bar fades the text alone
        SeekBar textBar = activity.findViewById(R.id.text_color_alpha_seekbar);
        // Both bars are zeroed before the text is selected again. Reading 100 and 128 afterwards
        // shows that the selection set them from the text.
        textBar.setProgress(0);
        backgroundBar.setProgress(0);
        activity.getFloatingViewUtils().setFloatingViewSelect(text.getId(), true);
        assertEquals(100, textBar.getProgress());
        assertEquals(128, backgroundBar.getProgress());
        // The text bar maps progress out of 100 to alpha, so 40 gives 0.4. getAlphas()[1] staying
        // at 128 shows the background value is kept apart from the text's.
        drag(textBar, 40);
        assertEquals(0.4f, text.getTextView().getAlpha(), 0.01f);
        assertEquals(128f, text.getAlphas()[1], 0f);
    }

    /** Recreated from its saved state (as when the phone is turned), the text keeps its faded text and
     * its cleared background, and picked again, its bar shows its opacity. */
    @Test
    public void aTextKeepsItsOpacityAndNoBackgroundWhenTheEditorIsRecreated() throws Exception {
        CollageActivity activity = editorWithText("k", R.id.button_text_style_font_color);
        drag(activity.findViewById(R.id.text_color_alpha_seekbar), 40);
        activity.findViewById(R.id.button_text_style_text_background).performClick();
        View backgrounds = activity.findViewById(R.id.text_background_color_scroll_view);
        await(() -> backgrounds.findViewById(10045) != null);
        backgrounds.findViewById(10045).performClick();
        activity.findViewById(R.id.text_background_nobackground_button).performClick();
        int id = activity.getCurrentSelectedFloatingView().getId();
        android.os.Bundle state = new android.os.Bundle();
        // onSaveInstanceState is called by hand, and the Bundle is passed to setup with the same
        // intent. The new editor therefore starts only from what the old one saved.
        activity.onSaveInstanceState(state);
        CollageActivity again = Robolectric.buildActivity(CollageActivity.class, activity.getIntent()).setup(state)
                .windowFocusChanged(true).get();
        // The text is found again by its old id, so the id must survive the recreation.
        await(() -> again.getFloatingViewRootLayout().findViewById(id) != null);
        FloatingView text = again.getFloatingViewRootLayout().findViewById(id);
        assertEquals(0.4f, text.getTextView().getAlpha(), 0.01f);
        assertEquals(0, ((ColorDrawable) text.getBackgroundView().getBackground()).getColor());
        again.getFloatingViewUtils().setFloatingViewSelect(id, true);
        assertEquals(40, ((SeekBar) again.findViewById(R.id.text_color_alpha_seekbar)).getProgress());
    }

    /** A draft written from the editor's saved state, as when the editor closes during a save, keeps its photos. */
    @Test
    public void aDraftWrittenFromTheEditorsSavedStateKeepsItsPhotos() throws Exception {
        String photo = photo(app, "e1", Color.RED);
        CollageActivity activity = openEditor(photo, photo(app, "e2", Color.GREEN));
        // The saved-state Bundle is filled directly before saveDraft writes a draft named "state".
        // The draft is read back from state.txt, and both its id fields must name the second
        // photo.
        activity.mImageViewsState = new android.os.Bundle();
        activity.saveImageViewsState(activity.mImageViewsState);
        activity.saveDraft("state", photo);
        HashMap<String, Object> draft = DraftUtils.readDraftFile(app, "state.txt");
        assertTrue(String.valueOf(draft.get("originalreturnid")).contains("e2.jpg"));
        assertTrue(String.valueOf(draft.get("returnid")).contains("e2.jpg"));
    }

    /** A text that comes back before the photos are laid out waits for them, through a pause and resume. */
    @Test
    public void aTextReturnedBeforeThePhotosAreReadyIsAddedAfterAPauseAndResume() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        list.add(photo(app, "w1", Color.RED));
        list.add(photo(app, "w2", Color.GREEN));
        ActivityController<CollageActivity> controller = Robolectric.buildActivity(CollageActivity.class,
                new Intent(app, CollageActivity.class).putStringArrayListExtra("CollageStringPathArray", list)).create().start();
        CollageActivity activity = controller.get();
        assertFalse(activity.checkImageViewsOK());
        activity.onActivityResult(4, android.app.Activity.RESULT_OK, new Intent().putExtra("after", "HHHHHH"));
        // Resume, pause, resume, visible and focus follow. Each await round also moves the main
        // looper's clock 20 ms, so delayed posts come due.
        controller.resume().pause().resume().visible().windowFocusChanged(true);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return activity.getCurrentSelectedFloatingView() != null;
        });
        assertEquals("HHHHHH", activity.getCurrentSelectedFloatingView().getTextView().getText().toString());
    }

    /** A finger drags the bar to the progress. */
    public static void drag(SeekBar bar, int progress) {
        // The listener is called as a touch would call it: start, change with fromUser true, stop.
        // setProgress alone reports its change with fromUser false, so the explicit call is what a
        // listener that checks fromUser reacts to.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void theAlignButtonTappedShowsSelectedAndVerticalTurnsTheText() throws Exception {
        CollageActivity activity = editorWithText("a", R.id.button_text_style_alignment);
        View left = activity.findViewById(R.id.text_left_align_btn);
        View vertical = activity.findViewById(R.id.text_function_cancel_button);
        // After left and then text_function_cancel_button are tapped, only the second shows
        // selected, and the text view's orientation type must be 2.
        left.performClick();
        assertTrue(left.isSelected());
        vertical.performClick();
        assertTrue(vertical.isSelected());
        assertFalse(left.isSelected());
        assertEquals(2, activity.getCurrentSelectedFloatingView().getTextView().getOrientationType());
    }

    @Test
    public void aDiyStickerIsAddedAtItsPicturesShape() throws Exception {
        CollageActivity activity = openEditor(photo(app, "d1", Color.RED), photo(app, "d2", Color.GREEN));
        File diy = new File(app.getFilesDir(), "diy.png");
        try (FileOutputStream out = new FileOutputStream(diy)) {
            // The PNG is 80 by 40, so the sticker's height must be half its width. With integer
            // division, a width of 200 or 201 both need a height of 100.
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture is handed over as a result under code 3, with imagePath and pathType 3. The
        // new FloatingView is taken as the root's last child.
        activity.onActivityResult(3, android.app.Activity.RESULT_OK,
                new Intent().putExtra("imagePath", diy.getPath()).putExtra("pathType", 3));
        ViewGroup root = activity.getFloatingViewRootLayout();
        View sticker = ((FloatingView) root.getChildAt(root.getChildCount() - 1)).getImageView();
        assertEquals(sticker.getLayoutParams().width / 2, sticker.getLayoutParams().height);
    }

    @Test
    public void thePhotoPopupNamesEachFilterApartWithinItsLabel() throws Exception {
        CollageActivity activity = openEditor(photo(app, "n1", Color.RED), photo(app, "n2", Color.GREEN));
        PopMenu menu = PopMenu.getInstance(activity, (CollageImageView) cells(activity).get(0).getChildAt(0), null);
        ArrayList<TextView> labels = new ArrayList<>();
        labels(menu.getContentView(), labels);
        HashSet<String> names = new HashSet<>();
        // Each TextView the depth-first walk found must fit its measured text within its layout
        // width, and no name may repeat.
        for (TextView label : labels) {
            String name = label.getText().toString();
            assertTrue(name, label.getPaint().measureText(name) <= label.getLayoutParams().width);
            assertTrue(name, names.add(name));
        }
        // the FX item and each filter
        assertEquals(PopMenuFilter.FILTERTYPE.getFilterCount() + 1, names.size());
        PopMenu.dismissPopWindow();
    }

    /** A photo dragged aside keeps its place when the editor is recreated; dragged again there and then
     * replaced, the new photo sits as a replaced one does in an editor never recreated. */
    @Test
    public void aDraggedPhotoKeepsItsPlaceWhenRecreatedAndAPhotoReplacedAfterAnotherDragStartsAfresh() throws Exception {
        CollageActivity activity = openEditor(photo(app, "p1", Color.RED), photo(app, "p2", Color.GREEN));
        dragPhoto((CollageImageView) cells(activity).get(0).getChildAt(0), -60);
        // The offset after the drag is read from the image matrix. After recreation it must come
        // back within 5 pixels.
        float dragged = translationX((CollageImageView) cells(activity).get(0).getChildAt(0));
        android.os.Bundle state = new android.os.Bundle();
        activity.onSaveInstanceState(state);
        CollageActivity again = Robolectric.buildActivity(CollageActivity.class, activity.getIntent()).setup(state)
                .windowFocusChanged(true).get();
        await(() -> cells(again).size() == 2
                && ((CollageImageView) cells(again).get(1).getChildAt(0)).getDrawable() != null);
        CollageImageView photo = (CollageImageView) cells(again).get(0).getChildAt(0);
        assertEquals(dragged, translationX(photo), 5f);

        dragPhoto(photo, 30);
        String blue = photo(app, "p3", Color.BLUE);
        // Cell 0 of the recreated editor, dragged twice, and cell 1 of the first editor, never
        // dragged, both get the same blue photo. Their offsets must match within 1 pixel, so a
        // replaced photo keeps nothing of earlier drags or of the recreation.
        again.replacePhoto(0, blue, false);
        activity.replacePhoto(1, blue, false);
        assertEquals(translationX((CollageImageView) cells(activity).get(1).getChildAt(0)), translationX(photo), 1f);
    }

    /** Pinched far apart, a photo zooms to twice its fit at most, and a long drag after it leaves the cell covered. */
    @Test
    public void aPinchZoomsAPhotoToTwiceItsFitAtMostAndADragAfterItKeepsTheCellCovered() throws Exception {
        CollageActivity activity = openEditor(photo(app, "z1", Color.RED), photo(app, "z2", Color.GREEN));
        CollageImageView photo = (CollageImageView) cells(activity).get(0).getChildAt(0);
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        // MSCALE_X before any gesture is the fit scale that the zoom is measured against.
        float fit = values[android.graphics.Matrix.MSCALE_X];
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        float x = at[0] + photo.getWidth() / 2f, y = at[1] + photo.getHeight() / 2f;
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long time = android.os.SystemClock.uptimeMillis();
        // Step 0 puts finger 0 down, step 1 adds finger 1, steps 2 to 81 move, and step 82 lifts
        // finger 1. The fingers sit above and below the centre at 10 + 5 × step, so their gap
        // grows from 20 pixels to 830 at step 81, about 41 times, far past a doubling.
        for (int i = 0; i <= 82; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == 82 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            for (int f = 0; f < 2; f++) {
                fingers[f].id = f;
                fingers[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
                points[f].x = x;
                points[f].y = y + (f == 0 ? -1 : 1) * (10 + 5 * Math.min(i, 81));
            }
            // The down event carries only the first pointer. All events go through the root view
            // in window coordinates, 20 ms apart.
            photo.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action, i == 0 ? 1 : 2, fingers, points,
                    0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        long end = time + 20 * 83;
        // The last finger lifts at the centre, and then a 600-pixel drag tries to pull the image
        // away from the cell.
        photo.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, end, MotionEvent.ACTION_UP, x, y, 0));
        dragPhoto(photo, 600);
        photo.getImageMatrix().getValues(values);
        float scale = values[android.graphics.Matrix.MSCALE_X];
        // The scale may exceed twice the fit by at most 0.01. A non-positive translation, together
        // with the scaled bitmap reaching the view's right and bottom edges, means the cell is
        // fully covered.
        assertTrue("zoom " + scale / fit, scale <= 2 * fit + 0.01f);
        Bitmap bitmap = photo.getDrawable().getBitmap();
        assertTrue(values[android.graphics.Matrix.MTRANS_X] <= 0 && values[android.graphics.Matrix.MTRANS_Y] <= 0);
        assertTrue(values[android.graphics.Matrix.MTRANS_X] + bitmap.getWidth() * scale >= photo.getWidth());
        assertTrue(values[android.graphics.Matrix.MTRANS_Y] + bitmap.getHeight() * scale >= photo.getHeight());
    }

    /** A finger drags the photo sideways by dx, through the window as on a phone. */
    private static void dragPhoto(CollageImageView photo, int dx) {
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        // Seven events are sent: down at the centre, moves at 1/5 to 5/5 of dx, and up at the full
        // dx. For dx = -60 the x offsets are 0, -12, -24, -36, -48, -60, -60, all with the same
        // event time.
        float x = at[0] + photo.getWidth() / 2f, y = at[1] + photo.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            photo.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, action, x + dx * Math.min(i, 5) / 5f, y, 0));
        }
        // Idling the looper lets any work the gesture posted finish before the matrix is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float translationX(CollageImageView photo) {
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        return values[android.graphics.Matrix.MTRANS_X];
    }

    private static void labels(View view, ArrayList<TextView> labels) {
        // A TextView is added first; then, if the view is a ViewGroup, its children are walked in
        // order, so the list follows depth-first order.
        if (view instanceof TextView) {
            labels.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            labels(((ViewGroup) view).getChildAt(i), labels);
        }
    }
}

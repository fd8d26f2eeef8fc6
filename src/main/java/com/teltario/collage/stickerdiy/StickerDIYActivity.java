/*
 * Lets the user cut a sticker out of one chosen image and save it. The source path comes from the
 * launching intent, from saved state or from the picker result, and setImage loads it into the
 * cutter container. The toolbar buttons switch that container between tools and share one seek
 * bar, whose meaning depends on which button is selected. Saving runs SaveTask off the main
 * thread: it rebuilds the cut from the source image decoded again at up to 2048 px, shrinks it,
 * writes it as a PNG and opens the share screen. Back, the home button and the error dialogs all
 * lead to startPicker.
 */
package com.teltario.collage.stickerdiy;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.app.CheckPermissionActivity;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.share.ShareActivity;
import com.teltario.collage.stickerdiy.container.CutterCallBack;
import com.teltario.collage.stickerdiy.container.CutterContainer;
import com.teltario.collage.stickerdiy.container.DIYImageContainer;
import com.teltario.collage.stickerdiy.container.ShapeButton;
import com.teltario.collage.stickerdiy.container.ShapeContainer;
import com.teltario.collage.stickerdiy.shape.Irregular;
import com.teltario.collage.stickerdiy.shape.ShapeList;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.Utils;

import java.io.File;
import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;

public class StickerDIYActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, CutterCallBack {

    static {
        // Runs once, when the class is first loaded, so the OpenCV native code is in place before
        // any instance uses the cutter.
        OpenCVLoader.initDebug();
    }

    /**
     * Path of the current source image; it stays null until one is chosen. While it is null,
     * startPicker falls back to the normal back action.
     */
    protected String mOriginalUrl = null;

    private ImageButton mUndoButton;
    private ImageButton mShapeButton;
    private ImageButton mEraserButton;
    private ImageButton mBorderButton;

    private CutterContainer mCutterContainer;
    private ShapeContainer mShapeContainer;

    private SaveTask mSaveTask;
    private ProgressDialog mProgressDialog;

    private LinearLayout mSbLayout;
    private SeekBar mSeekBar;

    private Toast mToast;

    /**
     * mEraserProgress stays within 5..100 through the seek-bar mapping in onStopTrackingTouch;
     * mBorderProgress is clamped to 0..100 in onProgressChanged.
     */
    private int mEraserProgress = 50;
    private int mBorderProgress = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sticker_diy);
        initActionBar();

        // Must run before findViews, because findViews sizes the shape buttons from
        // ShapeList.getPaths().
        ShapeList.init();
        findViews();
        setListeners();

        // The initial widths are 50*50/100 = 25 for the eraser and 30*20/100 = 6 for the border;
        // the same formulas are used wherever the progress values change.
        mCutterContainer.setEraserWidth(50f * mEraserProgress / 100);
        mCutterContainer.setEdgeWidth(30f * mBorderProgress / 100);

        // On a fresh start only the first path of the intent list is used. An empty or missing
        // list leaves mOriginalUrl null, so nothing is loaded.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra("CollageStringPathArray")) {
                ArrayList<String> imagePaths = getIntent().getStringArrayListExtra("CollageStringPathArray");
                if(imagePaths == null) {
                    imagePaths = new ArrayList<>();
                }

                if (imagePaths.size() > 0) {
                    mOriginalUrl = imagePaths.get(0);
                    setImage(mOriginalUrl);
                }
            }
        } else {
            // The path is restored under the same key that onSaveInstanceState writes.
            mOriginalUrl = savedInstanceState.getString("INTENT_EXTRA_IMAGE_PATH");
            setImage(mOriginalUrl);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Request code 2 is the case handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CheckPermissionHelper.checkPermission(StickerDIYActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE,
                    2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If the permission is still missing and no rationale should be shown, this screen
                // hands over to CheckPermissionActivity and finishes, skipping the grant check
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !Utils.hasReadExternalStoragePermission(this)) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Intent intent = new Intent();
                        intent.setClass(this.getApplicationContext(), CheckPermissionActivity.class);
                        intent.putExtra("NeedStoragePermission", true);
                        startActivity(intent);
                        finish();
                        break;
                    }
                }
                // On a grant the image is loaded again, since setImage may have failed without the
                // permission. On a denial or an empty result, onBackPressed (which here opens the
                // picker when a path exists) runs and the screen finishes.
                if (CheckPermissionHelper.isGrantResultExist(grantResults)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setImage(mOriginalUrl);
                    } else {
                        onBackPressed();
                        finish();
                    }
                } else {
                    onBackPressed();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void initActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The title and back icon are set only when both the toolbar and the action bar exist.
        if (actionBar != null && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            actionBar.setTitle(R.string.share_activity_menu_title_sticker);
        }

        ImageButton save = findViewById(R.id.menu_item_save);
        save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AsusTracker.sendEvents(getApplicationContext(),"Sticker DIY", "Action Save", "Sticker DIY: Save",null);
                // A new save cancels any running one first; the new one replaces its progress
                // dialog.
                if (mSaveTask != null && !mSaveTask.isCancelled()) {
                    mSaveTask.cancel(true);
                }
                // The task copies the container's current image, mask, edge and colour, and the
                // border width derived from mBorderProgress, when the button is clicked; later
                // edits do not change that save.
                mSaveTask = new SaveTask(mCutterContainer.getImage(),
                        mCutterContainer.getMask(),
                        mCutterContainer.getEdge(),
                        30f * mBorderProgress / 100,
                        mCutterContainer.getEdgeColor());

                mSaveTask.execute();

            }
        });
    }

    private void findViews() {
        mUndoButton = findViewById(R.id.button_undo);
        mShapeButton = findViewById(R.id.button_shape);
        mEraserButton = findViewById(R.id.button_eraser);
        mBorderButton = findViewById(R.id.button_border);
        mShapeButton.setSelected(true);

        mCutterContainer = findViewById(R.id.cutter_container);
        mShapeContainer = findViewById(R.id.shape_container);

        int buttonSize = getResources().getDimensionPixelSize(R.dimen.shape_button_size);
        int windowWidth = getResources().getDisplayMetrics().widthPixels;
        // The button size is capped so that every shape fits across the screen: with a width of
        // 1080 and 8 paths the cap is 135, so a 150 px dimension becomes 135.
        buttonSize = Math.min(buttonSize, windowWidth / ShapeList.getPaths().length);
        mShapeContainer.initButtons(windowWidth, buttonSize);
        // Selects the first shape button, as the Irregular case in mShapeClickListener also does.
        mShapeContainer.setSelectIndex(0);

        mSbLayout = findViewById(R.id.seekbar_layout);
        mSeekBar = findViewById(R.id.seekbar);

    }

    private void setListeners() {
        mUndoButton.setOnClickListener(this);
        mShapeButton.setOnClickListener(this);
        mEraserButton.setOnClickListener(this);
        mBorderButton.setOnClickListener(this);
        mUndoButton.setOnLongClickListener(this);

        mCutterContainer.setCallBack(this);
        mShapeContainer.setListener(mShapeClickListener);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_undo) {
            // undo() returning false means there was nothing to undo, so the user gets a toast.
            if (!mCutterContainer.undo()) {
                showToast(R.string.cannot_undo);
            }
        } else if (id == R.id.button_shape) {
            mShapeButton.setSelected(true);
            mEraserButton.setSelected(false);
            mBorderButton.setSelected(false);
            // When the container is in mode 1 (the mode the eraser button sets), it moves to mode
            // 2 and the shape selection is cleared; in any other mode both are left as they are.
            if (mCutterContainer.getMode() == 1) {
                mShapeContainer.setSelectIndex(-1);
                mCutterContainer.setMode(2);
            }
            showShapeContainer();
        } else if (id == R.id.button_eraser) {
            mEraserButton.setSelected(true);
            mShapeButton.setSelected(false);
            mBorderButton.setSelected(false);
            mShapeContainer.setSelectIndex(-1);
            mCutterContainer.setMode(1);
            // Maps mEraserProgress (5..100) onto the seek bar: the default 50 gives 45*100/95 =
            // 47, which onStopTrackingTouch turns back into 47*95/100+5 = 49.
            mSeekBar.setProgress(((mEraserProgress - 5) * 100)/95);
            showSeekBar(id);
        } else if (id == R.id.button_border) {
            // The border button does not clear the other buttons' selection; its own selected
            // state follows whether the seek bar was shown or toggled off.
            mSeekBar.setProgress(mBorderProgress);
            mBorderButton.setSelected(showSeekBar(id));
        }
    }

    /**
     * Hides the seek bar and toggles the shape strip, so a second press of the shape button hides
     * the strip again.
     */
    private void showShapeContainer() {
        if (mSbLayout.isShown()) {
            mSbLayout.setVisibility(View.GONE);
        }

        if (mShapeContainer.isShown()) {
            mShapeContainer.setVisibility(View.GONE);
        } else {
            mShapeContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The layout's tag stores the id of the button that last opened the seek bar. Pressing that
     * same button again while the bar is showing hides it and returns false; any other case shows
     * it and returns true.
     */
    private boolean showSeekBar(int tag) {
        if (mShapeContainer.isShown()) {
            mShapeContainer.setVisibility(View.GONE);
        }

        boolean shown = true;
        if (mSbLayout.isShown() && mSbLayout.getTag() != null && ((Integer)mSbLayout.getTag()) == tag) {
            mSbLayout.setVisibility(View.GONE);
            shown = false;
        } else {
            mSbLayout.setVisibility(View.VISIBLE);
        }
        mSbLayout.setTag(tag);
        return shown;
    }

    @Override
    public boolean onLongClick(View v) {
        mCutterContainer.clearMemory();
        return true;
    }

    @Override
    public void onUpdateMask(Bitmap mask, Path edge) {}

    /** The watershed cut-out container of the shape masks, where the layout holds one. */
    public DIYImageContainer getImageContainer() {
        return findViewById(R.id.image_container);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one onCreate reads back.
        outState.putString("INTENT_EXTRA_IMAGE_PATH", mOriginalUrl);
    }

    private View.OnClickListener mShapeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only ShapeButton views that carry a tag are acted on. An Irregular tag switches the
            // container to mode 0; any other tag is used as a Path and added as a shape.
            if (v instanceof ShapeButton && v.getTag() != null) {
                if (v.getTag() instanceof Irregular) {
                    mShapeContainer.setSelectIndex(0);
                    mCutterContainer.setMode(0);
                } else {
                    mShapeContainer.setSelectIndex(-1);
                    if (!mCutterContainer.addShape((Path) v.getTag())) {
                        showToast(R.string.cannot_add);
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow opens the picker rather than finishing; false is returned even when the
        // item was handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                startPicker();
                break;
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The border width changes live while dragging, but only when the border button is
        // selected.
        if (mBorderButton.isSelected()) {
            // The clamp keeps mBorderProgress within 0..100 whatever the seek bar reports.
            mBorderProgress = Math.max(0, Math.min(100, progress));
            mCutterContainer.setEdgeWidth(30f * mBorderProgress / 100);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The eraser width is applied only when the drag ends, and only when the border button is
        // not also selected, since selecting the border button leaves the eraser selection in
        // place.
        if (mEraserButton.isSelected() && !mBorderButton.isSelected()) {
            // Maps progress 0..100 to 5..100: progress 0 gives 5 and progress 100 gives 95+5 =
            // 100.
            mEraserProgress = seekBar.getProgress() * 95 / 100+5;
            mCutterContainer.setEraserWidth(50f * mEraserProgress / 100);
        }
    }

    /**
     * Shrinks a bitmap to fit inside 300×300 and keeps its aspect ratio: 1200×600 gives scale
     * max(4, 2) = 4 and becomes 300×150. A bitmap already within bounds is returned as the same
     * object.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        Bitmap sBitmap = bitmap;
        double stickerLength = 300.0;
        if (bitmap.getWidth() > stickerLength || bitmap.getHeight() > stickerLength) {
            double scale = Math.max(bitmap.getWidth() / stickerLength,
                    bitmap.getHeight() / stickerLength);
            sBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
                    (int) (bitmap.getHeight() / scale), true);
        }

        return sBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 100 is the picker. A result with data replaces the source with the first
            // returned path, and any other result code closes this screen.
            case 100:
                if (resultCode == RESULT_OK) {
                    if(data != null) {
                        String[] paths = data.getStringArrayExtra("FilePath");
                        mOriginalUrl = paths[0];
                        setImage(mOriginalUrl);
                    }
                } else {
                    finish();
                }
                break;
            // Code 1000 is the share screen opened by SaveTask; when it asks for a restart, the
            // picker opens again with no path preset.
            case 1000:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        final boolean restart = data.getBooleanExtra("RESTART_STICKER_DIY_LEBAL", false);
                        if (restart) {
                            Intent intentDIY = Utils.getBasePickerIntent(getApplicationContext(), 1);
                            startActivityForResult(intentDIY, 100);
                        }
                    }
                }
                break;
            default:
        }
    }

    private void setImage(String imagePath) {
        // A null path does nothing, which happens when no image has been chosen yet.
        if (imagePath == null) {
            return;
        }
        // A GIF is refused with a dialog whose OK button leads to startPicker.
        if (isGif(imagePath)) {
            showAlertDialog(R.string.file_is_gif);
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics gives the full display size, and the image is decoded sampled down to
            // about that size.
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            // The previous cut state is cleared before the new bitmap is set.
            mCutterContainer.clearMemory();
            mCutterContainer.setImage(Utils.decodeSampledBitmapFromResource(this, imagePath, dm.widthPixels, dm.heightPixels),
                    new Runnable(){
                        @Override
                        public void run() {
                            // Runs if the container cannot cut the image and leaves the user the
                            // same dialog route back to the picker.
                            showAlertDialog(R.string.cut_failed);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        startPicker();
    }

    protected void startPicker(){
        // With a current path, the picker opens preset with that path under request code 100;
        // without one, the normal back action runs.
        if (mOriginalUrl != null) {
            Intent intent = Utils.getBasePickerIntent(this, 1);
            intent.putStringArrayListExtra("FilePath", new ArrayList<String>(){{add(mOriginalUrl);}});
            startActivityForResult(intent, 100);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds and saves the sticker off the main thread. It reports progress with a dialog held in
     * the activity field, so only one dialog is tracked at a time.
     */
    private class SaveTask extends AsyncTask<Void, Void, String> {

        private Bitmap img;
        private Bitmap mask;
        private Path edge;
        private float edgeWidth;
        private int edgeColor;

        public SaveTask(Bitmap img, Bitmap mask, Path edge, float edgeWidth, int edgeColor) {
            this.img = img;
            this.mask = mask;
            this.edge = edge;
            this.edgeWidth = edgeWidth;
            this.edgeColor = edgeColor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog left by an earlier task is dismissed before the new one replaces the field.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = ProgressDialog.show(StickerDIYActivity.this, "", getString(R.string.saving_advertising), false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The cut made on the screen-sized bitmap is applied again to the source image decoded
            // at up to 2048×2048, so the result is not limited to screen resolution.
            Bitmap result = StickerDIYUtils.getRealSizeSticker(
                    Utils.decodeSampledBitmapFromResource(StickerDIYActivity.this, mOriginalUrl, 2048, 2048),
                    img, mask, edge, edgeWidth, edgeColor);
            // The full-size cut is shrunk to fit 300×300 before squareCompensation.
            result = StickerDIYUtils.squareCompensation(scaleBitmap(result));
            File dir = StickerDIYUtils.getStickDir(StickerDIYActivity.this);
            String fileName = StickerDIYUtils.generateStickFilePath(StickerDIYActivity.this);
            File saved = StickerDIYUtils.saveBitmapAsPNGFile(new File(dir, fileName), result, 100);
            // A null path tells onPostExecute that saving failed.
            return saved != null ? saved.getAbsolutePath() : null;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (path == null) {
                showToast(R.string.save_failed);
                return;
            }
            Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
            // The share screen is started under request code 1000, which onActivityResult checks
            // for a restart request.
            intent.putExtra("INTENT_EXTRA_ACTIVIT_NAME", 3);
            intent.putExtra("INTENT_EXTRA_IMAGE_PATH", path);
            startActivityForResult(intent, 1000);
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            // The dialog is dismissed only if this task is still the current one; a task cancelled
            // by a new save finds mSaveTask already pointing at the newer task, whose dialog must
            // stay.
            if (mSaveTask == this && mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void showAlertDialog(int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        // The dialog cannot be cancelled, so its OK button, and with it startPicker, is the only
        // way out.
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(messageResId));
        builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                startPicker();
            }
        });
        builder.create().show();
    }

    private boolean isGif(String url) {
        // Only the file name's suffix is checked, and the comparison is case-sensitive.
        return url.endsWith(".gif");
    }

    private void showToast(int resId) {
        // One Toast is reused, so a new message replaces the one showing rather than queuing
        // behind it.
        if (mToast == null) {
            mToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(resId);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCutterContainer.dropOperation();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The field is cleared so that later null checks in SaveTask skip a dialog that belonged
        // to the stopped screen.
        mProgressDialog = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with ShapeList.init() in onCreate.
        ShapeList.destroy();
    }

}

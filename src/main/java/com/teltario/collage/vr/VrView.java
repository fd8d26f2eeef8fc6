/*
 * A square Android view for editing a six-face cube collage that is built from an asset template
 * and can be rendered to one output bitmap. setTemplateIdAndPhotoPaths loads the template JSON,
 * decodes a downsampled background and rebuilds the photo frame list and the decorative element
 * list. Drawing and touches go to whichever of three state objects is current, and all three work
 * on this view's shared lists. generateVrPhoto sets mIsGenerating, reloads the background at a
 * finer sample, draws each face into the converter and exports the result, then restores the
 * editing background. loadDraftContent and saveDraftContent move the frames, elements, template id
 * and face tag to and from JSON.
 */
package com.teltario.collage.vr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.vr.element.FrameElement;
import com.teltario.collage.vr.element.IVrDraft;
import com.teltario.collage.vr.element.StickerElement;
import com.teltario.collage.vr.element.TextElement;
import com.teltario.collage.vr.element.VrElement;
import com.teltario.collage.vr.popup.VrFilterListView;
import com.teltario.collage.vr.rs.VrConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own touch listener and implements IVrDraft, so a draft of the whole collage can be
 * saved and restored through the JSON methods below.
 */
public class VrView extends View implements View.OnTouchListener,
        IVrDraft {
    private final static String TAG = VrView.class.getSimpleName();

    /**
     * Starts as the cubeface state, is switched by setVrCurrentState, and is set to null by
     * release.
     */
    private VrState mVrCurrentState;
    /**
     * The three states are created once in initVrState, each with this view, and are never
     * replaced afterwards.
     */
    private CubefaceState mCubefaceState;
    private SwapPhotoState mSwapPhotoState;
    private SwitchCubeState mSwitchCubeState;

    /**
     * Decoded at inSampleSize 4 while editing and at 1 or 2 during generation; every replacement
     * recycles the previous bitmap first.
     */
    private Bitmap mBmBackground;
    /**
     * Attached to each element added through addVrElement or parsed from the template, so a delete
     * click removes that element from the shared list.
     */
    private VrElement.VrElementListener mVrElementListener = new VrElement.VrElementListener() {
        @Override
        public void onDeletedClicked(VrElement element) {
            mVrElements.remove(element);
        }
    };
    /**
     * Kept so that parseBackground can decode the background again before and after generation
     * without reloading the asset.
     */
    private JSONObject mJsonTempalte;
    /**
     * Starts at 0, so the first template with any other id sends the selection event.
     */
    private int mTemplateId;
    /**
     * Decides both the background sample size during generation and the output resolution.
     */
    private boolean mIsRamAdequate = false;

    /**
     * Set by a frame's long press just before the view switches to the swap-photo state.
     */
    private FrameElement mDraggingFrame;

    /**
     * Both lists are replaced with new objects when a template is loaded, so a reference taken
     * from a getter earlier still points to the old list.
     */
    private ArrayList<VrElement> mVrElements = new ArrayList<>();
    private ArrayList<FrameElement> mFrameElements = new ArrayList<>();
    /**
     * Set while generateVrPhoto renders the faces off the UI thread with the shared state and
     * lists; the view then neither draws them nor takes touches.
     */
    private volatile boolean mIsGenerating = false;

    /**
     * Status strings are percentages with one decimal; the completion bitmap is null when
     * generation fails with a VrException.
     */
    public interface VrViewProcessCallback {
        void onGeneratingStatus(String status);

        void onGenerateVrPhotoCompleted(final Bitmap preview);
    }

    public interface VrViewListener {
        void onFrameSingleTapUp(FrameElement frameElement, MotionEvent event);

        void onFrameReplaceCompleted(boolean isNeedInvalidate);

        void onTextElementAdded(TextElement textElement);

        void onStateChanged(boolean isNotCubefaceState);
    }

    private VrViewListener mVrViewListener;

    public void setVrViewListener(VrViewListener l) {
        mVrViewListener = l;
    }

    public VrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVrState();
        setOnTouchListener(this);
        mIsRamAdequate = VrUtils.checkIsRamAdequate(context);
    }

    public CubefaceState getCubefaceState() {
        return mCubefaceState;
    }

    public SwapPhotoState getSwapPhotoState() {
        return mSwapPhotoState;
    }

    public SwitchCubeState getSwitchCubeState() {
        return mSwitchCubeState;
    }

    public VrState getVrCurrentState() {
        return mVrCurrentState;
    }

    /**
     * The listener gets true whenever the new state is the swap or switch state rather than the
     * cubeface state.
     */
    public void setVrCurrentState(VrState vrState) {
        mVrCurrentState = vrState;
        if (mVrViewListener != null) {
            mVrViewListener.onStateChanged(mVrCurrentState != mCubefaceState);
        }
        invalidate();
    }

    /**
     * The same listener goes to all three states, so face-tag events keep arriving whichever state
     * is current.
     */
    public void setCubeFaceListener(VrState.VrCubeFaceTagListener l) {
        mCubefaceState.setVrCubeFaceListener(l);
        mSwapPhotoState.setVrCubeFaceListener(l);
        mSwitchCubeState.setVrCubeFaceListener(l);
    }

    public int getTemplateId() {
        return mTemplateId;
    }

    /**
     * Paths come back in template frame order, one entry per frame.
     */
    public String[] getPhotoPaths() {
        int size = mFrameElements.size();
        String[] retval = new String[size];
        for (int i = 0; i < size; i++) {
            retval[i] = mFrameElements.get(i).getImagePath();
        }
        return retval;
    }
    
    public Bitmap getBmBackground(){
        return mBmBackground;
    }

    public ArrayList<FrameElement> getFrameElements() {
        return mFrameElements;
    }

    public FrameElement getDraggingFrame() {
        return mDraggingFrame;
    }

    public void setDraggingFrame(FrameElement draggingFrame) {
        mDraggingFrame = draggingFrame;
    }

    public ArrayList<VrElement> getVrElements() {
        return mVrElements;
    }

    public void resetVrElementSelected() {
        for (VrElement element : mVrElements) {
            element.setSelected(false);
        }
    }

    /**
     * Template stickers are flagged as default in parseVrElements, so only stickers the user added
     * count against the limit.
     */
    private int countSticker() {
        int cnt = 0;
        for (VrElement element : mVrElements) {
            if (element instanceof StickerElement && !element.isDefault()) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Enforces a limit of 15 user stickers: with 15 already present, another non-default sticker
     * only shows a toast and the list stays unchanged. Any element that is not a sticker becomes
     * the only selected element. A cube tag of 0 is replaced with the face currently shown.
     */
    public void addVrElement(VrElement element) {
        if (element instanceof StickerElement && !element.isDefault() && countSticker() >= 15) {
            //Showing the maximum of stickers
            final String msgAlert = String.format(getContext().getString(2131231173), 15);
            Toast.makeText(getContext(), msgAlert, Toast.LENGTH_SHORT).show();
        } else {
            if (!(element instanceof StickerElement)) {
                for (VrElement e : mVrElements) {
                    e.setSelected(false);
                }
                element.setSelected(true);
            }
            if (element.getCubeTag() == 0) {
                element.setCubeTag(mCubefaceState.getCubefaceTag());
            }
            element.setVrElementListener(mVrElementListener);
            mVrElements.add(element);
            invalidate();
        }
    }

    public VrView(Context context) {
        this(context, null);
    }

    /**
     * Runs in the constructor before setOnTouchListener, so the first touch or draw already has a
     * current state.
     */
    private void initVrState() {
        mCubefaceState = new CubefaceState(this);
        mSwapPhotoState = new SwapPhotoState(this);
        mSwitchCubeState = new SwitchCubeState(this);

        mVrCurrentState = mCubefaceState;
    }

    public void setCubefaceTag(int cubeIndex) {
        mCubefaceState.setCubefaceTag(cubeIndex);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The white fill comes before the generation check, so the view shows a blank white square
        // while faces are being rendered.
        canvas.drawColor(0xFFFFFFFF);
        if (mIsGenerating) {
            return;
        }
        mVrCurrentState.draw(canvas);
    }

    /**
     * An open filter popup is dismissed by any touch, even during generation. Every touch is
     * consumed, and the view is redrawn only when the state's onTouch returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (VrFilterListView.isPopWindowShowing()) {
            VrFilterListView.dismissPopWindow();
        }
        if (mIsGenerating) {
            return true;
        }
        if (!mVrCurrentState.onTouch(v, event)) {
            invalidate();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the smaller measured side for both dimensions, e.g. 1080 by 1600 becomes 1080 by
        // 1080.
        int dimen = Math.min(getMeasuredWidth(), getMeasuredHeight());
        super.setMeasuredDimension(dimen, dimen);
    }

    /**
     * The order matters: the old background is recycled before the new one is decoded, old frames
     * and elements are released before their lists are rebuilt, and listeners are attached after
     * parsing. Photo paths are matched to frames by index, so extra paths are ignored and extra
     * frames get no path. The call ends by returning to the cubeface state, which notifies the
     * listener with false and redraws.
     */
    public void setTemplateIdAndPhotoPaths(final int id, final String[] photoPaths) {
        if (mTemplateId != id) {
            AsusTracker.sendEvents(getContext(), "360 Collage",  "Select 360 Template",
                    String.format(Locale.ROOT, "Template ID: %d", id), null);
        }

        mTemplateId = id;
        mJsonTempalte = VrUtils.loadAssetVr(getContext(), id);

        if (mBmBackground != null && !mBmBackground.isRecycled()) {
            mBmBackground.recycle();
        }

        // True selects the editing sample size of 4.
        mBmBackground = parseBackground(mJsonTempalte, true);

        for (FrameElement frame : mFrameElements) {
            frame.release();
        }
        mFrameElements.clear();
        mFrameElements = parseFrameElements(mJsonTempalte, photoPaths);

        for (FrameElement frame : mFrameElements) {
            // Each frame gets its own listener that passes taps and filter completion on to the
            // view listener.
            frame.setFrameListener(new FrameElement.FrameListener() {
                @Override
                public void onLongPressed(FrameElement frame) {
                    // The dragging frame must be stored before the state change, so the swap state
                    // can find it.
                    setDraggingFrame(frame);
                    setVrCurrentState(mSwapPhotoState); // for swap image
                }

                @Override
                public void onDoubleTap(FrameElement frame) {
                }

                @Override
                public void onSingleTap(FrameElement element, MotionEvent e) {
                    if (mVrViewListener != null) {
                        mVrViewListener.onFrameSingleTapUp(element, e);
                    }
                }

                @Override
                public void onFilterCompleted(boolean isNeedInvalidate) {
                    if (mVrViewListener != null) {
                        mVrViewListener.onFrameReplaceCompleted(isNeedInvalidate);
                    }
                }
            });
        }

        for (VrElement element : mVrElements) {
            element.release();
        }
        mVrElements.clear();
        // parseVrElements reports template text elements to the listener, so a listener set after
        // this call misses them.
        mVrElements = parseVrElements(mJsonTempalte);

        setVrCurrentState(mCubefaceState);
    }


    /**
     * Opens the asset named by "background_path". Editing uses inSampleSize 4 (a quarter of the
     * width and height); otherwise it uses 1 when RAM is adequate, else 2. A missing key or an I/O
     * error is logged and null is returned.
     */
    private Bitmap parseBackground(JSONObject json, boolean isEditing) {
        Bitmap retval = null;
        try {
            try (InputStream stream = getContext().getAssets().open(json.getString("background_path"))) {
                final BitmapFactory.Options options = new BitmapFactory.Options();

                if (isEditing) {
                    options.inSampleSize = 4;
                } else {
                    options.inSampleSize = mIsRamAdequate ? 1 : 2;
                }

                retval = BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                Log.e(TAG, "I/O: " + e.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON: " + e.toString());
        }

        return retval;
    }

    /**
     * Each frame's "cube_tag" string is mapped to a face index and its "corners" array becomes
     * floats. A JSON or VR exception stops the loop and returns the frames parsed so far.
     */
    private ArrayList<FrameElement> parseFrameElements(JSONObject json, String[] photoPaths) {
        ArrayList<FrameElement> retval = new ArrayList<>();
        try {
            JSONArray aFrames = json.getJSONArray("frames");
            int size = aFrames.length();
            for (int i = 0; i < size; i++) {
                JSONObject oFrame = aFrames.getJSONObject(i);
                String tag = oFrame.getString("cube_tag");
                JSONArray aCorners = oFrame.getJSONArray("corners");
                int cornerLen = aCorners.length();
                float[] corners = new float[cornerLen];
                for (int j = 0; j < cornerLen; j++) {
                    corners[j] = (float) aCorners.getDouble(j);
                }

                FrameElement frame = new FrameElement(getContext(),
                        VrUtils.mappingCubefaceTagToCubeIndex(tag), corners);
                if (photoPaths != null && i < photoPaths.length) {
                    frame.setImagePath(photoPaths[i]);
                }
                retval.add(frame);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON: " + e.toString());
        } catch (VrException e) {
            Log.e(TAG, "VR: " + e.toString());
        }
        return retval;
    }

    /**
     * Unknown element types are skipped. Stickers get "default" set to true in their JSON before
     * loadDraftContent, so the loaded content carries that flag. A parse error returns the
     * elements parsed so far.
     */
    private ArrayList<VrElement> parseVrElements(JSONObject json) {
        ArrayList<VrElement> retval = new ArrayList<>();
        try {
            JSONArray aElements = json.getJSONArray("elements");
            int size = aElements.length();
            for (int i = 0; i < size; i++) {
                JSONObject oElement = aElements.getJSONObject(i);
                String type = oElement.getString("element_type");
                VrElement element = null;
                if (type.equalsIgnoreCase("sticker")) {
                    oElement.put("default", true);
                    element = new StickerElement(getContext());
                } else if (type.equalsIgnoreCase("text")) {
                    element = new TextElement(getContext(), "");
                    if (mVrViewListener != null && element instanceof TextElement) {
                        mVrViewListener.onTextElementAdded((TextElement) element);
                    }
                }

                if (element != null) {
                    element.loadDraftContent(oElement);
                    element.setVrElementListener(mVrElementListener);
                    retval.add(element);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON: " + e.toString());
        }
        return retval;
    }

    /**
     * Removes the last element, so the list must not be empty when this is called.
     */
    protected void removeText() {
        mVrElements.remove(mVrElements.size() - 1);
    }

    protected VrElement getCurrentVrElement() {
        return mVrElements.get(mVrElements.size() - 1);
    }

    /**
     * Runs on the thread-pool executor. Output is 4096 by 2048 for a preview or when RAM is low,
     * otherwise 8192 by 4096. publishProgress is called ten times against a total of 9: the first
     * nine calls report 0.0%, 11.1% and so on up to 88.9%, and the tenth finds currProcess at 9
     * and reports 100.0%.
     */
    public void generateVrPhoto(final boolean isPreview, final VrViewProcessCallback callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            int currProcess = 0;
            float totalProcess = 9f;
            VrConverter vrConverter = VrConverter.getInstance(getContext());

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground; the flag makes onDraw and onTouch
                // skip the states while the shared lists are in use.
                mIsGenerating = true;
                for (FrameElement photo : mFrameElements) {
                    photo.setIsEditing(false);
                    photo.recycleFrame();
                }
                if (mBmBackground != null && !mBmBackground.isRecycled()) {
                    mBmBackground.recycle();
                }
                // False selects sample 1 or 2, so faces are cut from a finer background than the
                // editing one.
                mBmBackground = parseBackground(mJsonTempalte, false);
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                if (callback != null) {
                    if (currProcess >= totalProcess) {
                        callback.onGeneratingStatus(String.format(Locale.ROOT, "%.1f%%", 100f));
                    } else {
                        String status = String.format(Locale.ROOT, "%.1f%%", 100 * currProcess / totalProcess);
                        callback.onGeneratingStatus(status);
                        currProcess++;
                    }
                }
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap retval = null;
                // The face shown before generation is saved so that both the success path and the
                // failure path can restore it after the loop changes it.
                int tmpCubefaceTag = mCubefaceState.getCubefaceTag();

                try {
                    publishProgress(); // Prepare...

                    // The background holds the six cube faces side by side
                    final int w = mBmBackground.getWidth() / 6;
                    final int h = mBmBackground.getHeight();

                    final int width;
                    final int height;
                    if (isPreview || !mIsRamAdequate) {
                        width = 4096;
                        height = 2048;
                    } else {
                        width = 8192;
                        height = 4096;
                    }
                    vrConverter.initAllocation(width, height);

                    tmpCubefaceTag = mCubefaceState.getCubefaceTag();

                    // Elements are deselected and text is set to scale, so faces are drawn without
                    // selection marks and at output scale.
                    for (VrElement element : mVrElements) {
                        element.setSelected(false);
                        if (element instanceof TextElement) {
                            ((TextElement) element).setIsScale(true);
                        }
                    }
                    publishProgress(); // To show the progress...

                    // Each face index from 0 to 5 is drawn by the cubeface state onto a fresh
                    // white bitmap, passed to the converter under the same index, and recycled at
                    // once.
                    for (int i = 0; i < 6; i++) {
                        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(bm);
                        c.drawColor(0xFFFFFFFF);
                        mCubefaceState.setCubefaceTag(i);
                        mCubefaceState.draw(c); // Draw content
                        vrConverter.convert(bm, i);

                        bm.recycle();

                        publishProgress(); // To show the progress...
                    }

                    // Frames go back to editing mode and face tags and text scaling are restored
                    // before export, leaving the view ready to edit again.
                    for (FrameElement photo : mFrameElements) {
                        photo.setIsEditing(true);
                        photo.recycleFrame();
                    }

                    mCubefaceState.setCubefaceTag(tmpCubefaceTag);

                    for (VrElement element : mVrElements) {
                        if (element instanceof TextElement) {
                            ((TextElement) element).setIsScale(false);
                        }
                    }

                    publishProgress(); // To show the progress...

                    // The full-size background is recycled before export; onPostExecute decodes
                    // the editing one again.
                    if (mBmBackground != null && !mBmBackground.isRecycled()) {
                        mBmBackground.recycle();
                    }

                    retval = vrConverter.exportBitmap();

                    publishProgress(); // To show the progress (completed)...

                    vrConverter.destroyAllocation();
                } catch (VrException e) {
                    e.printStackTrace();
                    for (FrameElement photo : mFrameElements) {
                        photo.setIsEditing(true);
                        photo.recycleFrame();
                    }
                    mCubefaceState.setCubefaceTag(tmpCubefaceTag);
                    for (VrElement element : mVrElements) {
                        if (element instanceof TextElement) {
                            ((TextElement) element).setIsScale(false);
                        }
                    }
                    vrConverter.destroyAllocation();
                }


                return retval;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (callback != null) {
                    callback.onGenerateVrPhotoCompleted(bitmap);
                }
                mBmBackground = parseBackground(mJsonTempalte, true);
                mIsGenerating = false;
                VrView.this.invalidate();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the current state, so the view must not be drawn or touched after this, because
     * onDraw and onTouch use that state.
     */
    public void release() {
        mVrCurrentState = null;
        mCubefaceState.release();
        mSwapPhotoState.release();
        mSwitchCubeState.release();

        if (mBmBackground != null && !mBmBackground.isRecycled()) {
            mBmBackground.recycle();
        }
        for (VrElement element : mVrElements) {
            element.release();
        }
        for (FrameElement frame : mFrameElements) {
            frame.release();
        }
        mDraggingFrame = null;
    }

    /**
     * Rebuilds the view through setTemplateIdAndPhotoPaths, then lets each frame load its own
     * entry by index. The template's elements are dropped and each draft element is added again
     * through addVrElement, so the sticker limit applies and the delete listener is attached. Any
     * type other than sticker is treated as edited text. Stickers whose source is gone are then
     * removed, all elements are deselected and the saved face is restored. A JSONException stops
     * every remaining step.
     */
    @Override
    public void loadDraftContent(JSONObject draft) {
        try {
            int templateId = draft.getInt("template_id");
            JSONArray aFrame = draft.getJSONArray("frames");

            int ln = aFrame.length();
            String[] paths = new String[ln];
            for (int i = 0; i < ln; i++) {
                paths[i] = aFrame.getJSONObject(i).getString("image_path");
            }
            setTemplateIdAndPhotoPaths(templateId, paths);

            for (int i = 0; i < ln; i++) {
                mFrameElements.get(i).loadDraftContent(aFrame.getJSONObject(i));
            }

            mVrElements.clear();
            JSONArray aElement = draft.getJSONArray("elements");
            ln = aElement.length();
            for (int i = 0; i < ln; i++) {
                VrElement element;
                JSONObject obj = aElement.getJSONObject(i);
                if (obj.getString("element_type")
                        .equalsIgnoreCase("sticker")) {
                    element = new StickerElement(getContext());
                } else {
                    element = new TextElement(getContext(), "");
                    ((TextElement) element).setTextEdited(true);
                    if (mVrViewListener != null) {
                        mVrViewListener.onTextElementAdded((TextElement) element);
                    }
                }


                element.loadDraftContent(obj);
                addVrElement(element);
            }

            refreshStickerElements();

            for (VrElement element : mVrElements) {
                element.setSelected(false);
            }

            try {
                mCubefaceState.setCubefaceTag(VrUtils.mappingCubefaceTagToCubeIndex(draft.getString("cube_tag")));
            } catch (VrException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject saveDraftContent() {
        JSONObject draftContent = new JSONObject();
        try {
            JSONArray aFrames = new JSONArray();
            for (FrameElement frame : mFrameElements) {
                JSONObject draft = frame.saveDraftContent();
                if (draft != null) {
                    aFrames.put(draft);
                }
            }
            draftContent.put("frames", aFrames);

            JSONArray aElements = new JSONArray();
            for (VrElement element : mVrElements) {
                JSONObject draft = element.saveDraftContent();
                if (draft != null) {
                    aElements.put(draft);
                }
            }
            draftContent.put("elements", aElements);

            draftContent.put("template_id", mTemplateId);
            draftContent.put("cube_tag", mCubefaceState.getCubefaceTag());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return draftContent;
    }

    /**
     * The index steps back after each removal so the element shifted into that slot is checked
     * too; e.g. after removing index 2, the former index 3 is examined next at index 2.
     */
    public void refreshStickerElements() {
        for (int i = 0; i < mVrElements.size(); i++) {
            if (mVrElements.get(i) instanceof StickerElement && !((StickerElement) mVrElements.get(i)).checkStickerExist()) {
                mVrElements.remove(i);
                i--;
            }
        }
    }

}

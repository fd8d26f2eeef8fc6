/*
 * Reads a template description held in an org.json object through typed getters, each of which
 * looks its key up again on every call and throws JSONException when the key is absent.
 * Hexadecimal color strings become ARGB ints, pipe-separated keywords become Gravity flags, and
 * rectangles are wrapped in FrameJSONObject, which multiplies each edge by a template scale.
 * Nested wrappers cover photo slots and sticker or text items. The sticker array becomes one
 * parallel AsyncTask per element; each task builds floating-view info in the background and posts
 * it to the TemplateLayout's thread. Callers can wait for that batch with a bounded timeout or
 * cancel it, and starting a batch cancels the previous one.
 */
package com.teltario.collage.template;

import android.os.AsyncTask;
import android.view.Gravity;

import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.FloatingViewBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateJSONObject {
    public static final String TEMPLATE_RESTYPE_ASSET = "asset";

    public static final String TEMPLATE_RESTYPE_DOWNLOAD = "download";

    private JSONObject mJsonObject;

    /**
     * Current sticker batch, volatile so a reference replaced or cleared on one thread is seen by
     * others; entries can be null when building the batch stopped part way.
     */
    private volatile GetStickerAndTextArrayAsyncTask[] mGetStickerAndTextArrayAsyncTasks;

    public TemplateJSONObject(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    public String getResType() throws JSONException {
        return mJsonObject.getString("resType");
    }

    public int getHeight() throws JSONException {
        return mJsonObject.getInt("height");
    }

    public int getWidth() throws JSONException {
        return mJsonObject.getInt("width");
    }

    public int getImageCount() throws JSONException {
        return mJsonObject.getInt("imageCount");
    }

    public String getBackgroundPath() throws JSONException {
        return mJsonObject.getString("backgroundPath");
    }

    public String getForegroundPath() throws JSONException {
        return mJsonObject.getString("foregroundPath");
    }

    public String getForeForegroundPath() throws JSONException {
        return mJsonObject.getString("foreforegroundPath");
    }

    /**
     * @return the color parsed from a hexadecimal string
     * @throws JSONException
     */
    public int getBackgroundColor() throws JSONException {
        // Parsing as a long lets an eight-digit ARGB string fit: "FF000000" gives 4278190080,
        // which the int cast turns into -16777216, opaque black. Integer.parseInt would overflow
        // on that string. A leading '#' or any non-hex character throws NumberFormatException,
        // which is not a JSONException.
        return (int) Long.parseLong(mJsonObject.getString("backgroundColor"), 16);
    }

    /**
     * @return the color parsed from a hexadecimal string
     * @throws JSONException
     */
    public int getForegroundColor() throws JSONException {
        return (int) Long.parseLong(mJsonObject.getString("foregroundColor"), 16);
    }

    public boolean getIsUsingFX() throws JSONException {
        // A missing useFX key throws rather than returning false; only an empty string means no
        // effect.
        String useFX = getUseFX();
        return useFX != null && useFX.length() > 0;
    }

    public String getUseFX() throws JSONException {
        return mJsonObject.getString("useFX");
    }

    public PhotoMaskInfo[] getPhotoArray() throws JSONException {
        // Each element keeps its position, and an empty array yields a zero-length result.
        JSONArray photoMaskInfoJSONArray = mJsonObject.getJSONArray("photoArray");
        PhotoMaskInfo[] result = null;
        if (photoMaskInfoJSONArray != null) {
            int length = photoMaskInfoJSONArray.length();
            result = new PhotoMaskInfo[length];
            for (int i = 0; i < length; i++) {
                PhotoMaskInfo photoMaskInfo = new PhotoMaskInfo(photoMaskInfoJSONArray.getJSONObject(i));
                result[i] = photoMaskInfo;
            }
        }
        return result;
    }
    public String getDefaultTextFontName() throws JSONException {
        String defaultTextFont = mJsonObject.getString("defaultTextFont");
        if (defaultTextFont == null || defaultTextFont.length() <= 0) {
            defaultTextFont = "DEFAULT";
        }
        return defaultTextFont;
    }

    public int getDefaultTextColor() throws JSONException {
        return (int) Long.parseLong(mJsonObject.getString("defaultTextColor"), 16);
    }

    public boolean needBlurredPhotoBackground() throws JSONException {
        // Note: We just need 'blurredBackground' key, we don't need to check the value of it.
        return mJsonObject.has("blurredBackground");
    }

    /**
     * @return 0 if the value of watermark is empty.
     * @throws JSONException
     */
    public int getWatermarkGravity() throws JSONException {
        // Stays 0 for an empty value or when no keyword matches.
        int result = 0;
        String str = mJsonObject.getString("watermark");
        if (str != null && str.length() > 0) {
            // The regex escapes '|', which unescaped would split between every character. Keywords
            // are case sensitive and not trimmed, so "right|bottom" gives RIGHT | BOTTOM, while
            // "right | bottom" matches nothing. "end" and "start" map to the absolute RIGHT and
            // LEFT rather than to layout-direction gravity.
            String[] watermarks = str.split("\\|");
            for (String templateWatermark : watermarks) {
                if ("right".equals(templateWatermark) || "end".equals(templateWatermark)) {
                    result |= Gravity.RIGHT;
                } else if ("left".equals(templateWatermark) || "start".equals(templateWatermark)) {
                    result |= Gravity.LEFT;
                } else if ("top".equals(templateWatermark)) {
                    result |= Gravity.TOP;
                } else if ("bottom".equals(templateWatermark)) {
                    result |= Gravity.BOTTOM;
                } else if ("center".equals(templateWatermark)) {
                    result |= Gravity.CENTER;
                } else if ("center_horizontal".equals(templateWatermark)) {
                    result |= Gravity.CENTER_HORIZONTAL;
                } else if ("center_vertical".equals(templateWatermark)) {
                    result |= Gravity.CENTER_VERTICAL;
                } else if ("clip_horizontal".equals(templateWatermark)) {
                    result |= Gravity.CLIP_HORIZONTAL;
                } else if ("clip_vertical".equals(templateWatermark)) {
                    result |= Gravity.CLIP_VERTICAL;
                } else if ("fill".equals(templateWatermark)) {
                    result |= Gravity.FILL;
                } else if ("fill_horizontal".equals(templateWatermark)) {
                    result |= Gravity.FILL_HORIZONTAL;
                } else if ("fill_vertical".equals(templateWatermark)) {
                    result |= Gravity.FILL_VERTICAL;
                }
            }
        }
        return result;
    }

    public AsyncTask<Void, Void, Void>[] startGetStickerAndTextArrayTask(TemplateLayout templateLayout,
            FloatingViewBuilder floatingViewBuilder, float templateScale, int pivotX, int pivotY) {
        AsyncTask<Void, Void, Void>[] asyncTasks = null;
        try {
            // A missing stickerArray throws before the cancel below and is swallowed, so null is
            // returned and the previous batch keeps running.
            JSONArray jsonArray = mJsonObject.getJSONArray("stickerArray");
            if (jsonArray != null) {
                int length = jsonArray.length();
                // All tasks of the batch draw ids from this one atomic counter.
                AtomicInteger idStart = floatingViewBuilder.getFloatingViewIdStart();
                // Cancels the old batch before the field is overwritten, so no old task is left
                // running untracked.
                cancelGetStickerAndTextArrayTask();
                mGetStickerAndTextArrayAsyncTasks = new GetStickerAndTextArrayAsyncTask[length];
                for (int i = 0; i < length; i++) {
                    // If an element is not an object, the exception ends the loop: tasks already
                    // started keep running, later entries stay null, the field keeps this partial
                    // array and null is returned.
                    mGetStickerAndTextArrayAsyncTasks[i] = new GetStickerAndTextArrayAsyncTask(templateLayout, floatingViewBuilder, templateScale, pivotX, pivotY,
                            new StickerOrTextJSONObject(jsonArray.getJSONObject(i)), idStart);
                    AsyncTaskUtil.executeInParallel(mGetStickerAndTextArrayAsyncTasks[i]);
                }
                asyncTasks = mGetStickerAndTextArrayAsyncTasks;
            }
        } catch (Exception e) {
        }
        return asyncTasks;
    }

    /**
     * Waits for each task in turn, up to 3 seconds each, so n tasks can block for up to 3n
     * seconds; timeouts and failures are ignored. The field is cleared afterwards, so a later
     * cancel no longer reaches tasks that are still running.
     */
    public void getGetStickerAndTextArrayTask() {
        if (mGetStickerAndTextArrayAsyncTasks != null) {
            for (AsyncTask<Void, Void, Void> asyncTask : mGetStickerAndTextArrayAsyncTasks) {
                if (asyncTask != null) {
                    try {
                        asyncTask.get(3, TimeUnit.SECONDS);
                    } catch (Exception e) {
                    }
                }
            }
            mGetStickerAndTextArrayAsyncTasks = null;
        }
    }

    /**
     * Requests cancellation with interruption of every tracked task and then forgets the batch. A
     * task already past its background work still adds nothing, because its posted runnable checks
     * isCancelled.
     */
    public void cancelGetStickerAndTextArrayTask() {
        if (mGetStickerAndTextArrayAsyncTasks != null) {
            for (AsyncTask<Void, Void, Void> asyncTask : mGetStickerAndTextArrayAsyncTasks) {
                if (asyncTask != null) {
                    try {
                        asyncTask.cancel(true);
                    } catch (Exception e) {
                    }
                }
            }
            mGetStickerAndTextArrayAsyncTasks = null;
        }
    }

    /**
     * Builds the floating-view info for one sticker or text element off the main thread, then
     * hands it to the layout on the layout's thread.
     */
    public final class GetStickerAndTextArrayAsyncTask extends AsyncTask<Void, Void, Void> {
        private TemplateLayout templateLayout;
        private FloatingViewBuilder floatingViewBuilder;
        /**
         * Written in doInBackground and read by the posted runnable; it stays null when parsing
         * fails.
         */
        private CollageFloatingViewInfo collageFloatingViewInfo;
        private float templateScale;
        private StickerOrTextJSONObject jsonObject;
        private int pivotX;
        private int pivotY;
        private AtomicInteger idStart;

        public GetStickerAndTextArrayAsyncTask(TemplateLayout templateLayout,
                FloatingViewBuilder floatingViewBuilder, float templateScale, int pivotX, int pivotY, StickerOrTextJSONObject jsonObject, AtomicInteger idStart) {
            this.templateLayout = templateLayout;
            this.collageFloatingViewInfo = null;
            this.floatingViewBuilder = floatingViewBuilder;
            this.templateScale = templateScale;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.jsonObject = jsonObject;
            this.idStart = idStart;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A non-empty text marks a text item. getText throws when "text" is absent, which
                // skips both branches and leaves the info null, so sticker entries need an empty
                // text value.
                String textString = jsonObject.getText();
                if (!textString.isEmpty()) {
                    // Text items receive the shared counter itself, while stickers take exactly
                    // one id here through getAndIncrement.
                    collageFloatingViewInfo = FloatingViewUtils.saveTextInfo(templateLayout.getContext(), idStart, jsonObject, templateScale, pivotX, pivotY);
                } else {
                    // The resType is read from the enclosing template, not from the element.
                    collageFloatingViewInfo = FloatingViewUtils.saveStickerInfo(templateLayout.getContext().getAssets(), idStart.getAndIncrement(), jsonObject,
                            mJsonObject.getString("resType"), templateScale, pivotX, pivotY);
                }
            } catch (JSONException e) {
            }
            // The runnable is posted even when parsing failed, and then passes null to
            // addFloatingView. The cancellation check runs when the runnable executes, so a task
            // cancelled before then adds nothing.
            templateLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        templateLayout.addFloatingView(floatingViewBuilder, collageFloatingViewInfo);
                    }
                }
            });
            return null;
        }
    }

    /**
     * Read-only view of one photo slot entry; frame getters apply the given scale, while rotation
     * and colors are returned as stored.
     */
    public static final class PhotoMaskInfo {
        private JSONObject jsonObject;

        public PhotoMaskInfo(JSONObject photoMaskInfoJSONObject) {
            jsonObject = photoMaskInfoJSONObject;
        }

        public FrameJSONObject getBackgroundFrame(float scale) throws JSONException {
            return new FrameJSONObject(jsonObject.getJSONObject("backgroundRect"), scale);
        }

        public String getBackgroundPath() throws JSONException {
            return jsonObject.getString("backgroundPath");
        }

        public String getMaskImagePath() throws JSONException {
            return jsonObject.getString("maskPath");
        }

        public String getForegroundPath() throws JSONException {
            return jsonObject.getString("foregroundPath");
        }

        public FrameJSONObject getForegroundFrame(float scale) throws JSONException {
            return new FrameJSONObject(jsonObject.getJSONObject("foregroundRect"), scale);
        }

        public FrameJSONObject getInnerFrame(float scale) throws JSONException {
            return new FrameJSONObject(jsonObject.getJSONObject("innerRect"), scale);
        }

        public int getForegroundColor() throws JSONException {
            return (int) Long.parseLong(jsonObject.getString("foregroundColor"), 16);
        }

        public int getBackgroundColor() throws JSONException {
            return (int) Long.parseLong(jsonObject.getString("backgroundColor"), 16);
        }

        public float getRotation() throws JSONException {
            return (float) jsonObject.getDouble("rotation");
        }
    }

    /**
     * Read-only view of one sticker or text element; the size, spacing and stroke getters multiply
     * by the scale they are given, while colors, rotation and the line spacing multiplier are
     * returned as stored.
     */
    public static final class StickerOrTextJSONObject {
        private JSONObject jsonObject;

        public StickerOrTextJSONObject(JSONObject stickerOrTextJSONObject) {
            jsonObject = stickerOrTextJSONObject;
        }

        public String getText() throws JSONException {
            return jsonObject.getString("text");
        }

        public String getPath() throws JSONException {
            // The key is "Path" with a capital P, unlike the lowercase keys used elsewhere.
            return jsonObject.getString("Path");
        }

        public String getFontName() throws JSONException {
            return jsonObject.getString("fontFamily");
        }

        public FrameJSONObject getRect(float scale) throws JSONException {
            return new FrameJSONObject(jsonObject.getJSONObject("rect"), scale);
        }

        public float getRotation() throws JSONException {
            return (float) jsonObject.getDouble("rotation");
        }

        public float getTextSize(float scale) throws JSONException {
            // With a textSize of 20 and a scale of 1.5, this returns 30.
            return (float) jsonObject.getDouble("textSize") * scale;
        }

        public int getTextColor() throws JSONException {
            return (int) Long.parseLong(jsonObject.getString("textColor"), 16);
        }

        public int getBackgroundColor() throws JSONException {
            return (int) Long.parseLong(jsonObject.getString("backgroundColor"), 16);
        }

        public boolean isTextItalic() throws JSONException {
            return jsonObject.getBoolean("italic");
        }

        public boolean isTextBold() throws JSONException {
            return jsonObject.getBoolean("bold");
        }

        /**
         * @return Gravity.CENTER if the value of gravity is empty
         * @throws JSONException
         */
        public int getTextGravity() throws JSONException {
            // CENTER is kept only for an empty value; once a value is present the result starts
            // from 0, so a string with no known keyword gives 0.
            int result = Gravity.CENTER;
            String str = jsonObject.getString("gravity");
            if (str != null && str.length() > 0) {
                result = 0;
                String[] gravitys = str.split("\\|");
                for (String templateGravity : gravitys) {
                    if ("right".equals(templateGravity) || "end".equals(templateGravity)) {
                        // Side keywords add centering on the other axis. Because CENTER_VERTICAL
                        // (0x10) is a subset of TOP (0x30), and CENTER_HORIZONTAL (0x01) a subset
                        // of RIGHT (0x05), "right|top" still ends as RIGHT | TOP, while "right"
                        // alone is RIGHT and vertically centered.
                        result |= Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    } else if ("left".equals(templateGravity) || "start".equals(templateGravity)) {
                        result |= Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    } else if ("top".equals(templateGravity)) {
                        result |= Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    } else if ("bottom".equals(templateGravity)) {
                        result |= Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    } else if ("center".equals(templateGravity)) {
                        result |= Gravity.CENTER;
                    } else if ("center_horizontal".equals(templateGravity)) {
                        result |= Gravity.CENTER_HORIZONTAL;
                    } else if ("center_vertical".equals(templateGravity)) {
                        result |= Gravity.CENTER_VERTICAL;
                    } else if ("clip_horizontal".equals(templateGravity)) {
                        result |= Gravity.CLIP_HORIZONTAL;
                    } else if ("clip_vertical".equals(templateGravity)) {
                        result |= Gravity.CLIP_VERTICAL;
                    } else if ("fill".equals(templateGravity)) {
                        result |= Gravity.FILL;
                    } else if ("fill_horizontal".equals(templateGravity)) {
                        result |= Gravity.FILL_HORIZONTAL;
                    } else if ("fill_vertical".equals(templateGravity)) {
                        result |= Gravity.FILL_VERTICAL;
                    }
                }
            }
            return result;
        }

        public boolean isMovable() throws JSONException {
            return jsonObject.getBoolean("isMovable");
        }

        public boolean isEditable() throws JSONException {
            return jsonObject.getBoolean("isEditable");
        }

        public float getLineSpacingExtra(float scale) throws JSONException {
            return (float) jsonObject.getDouble("lineSpacingExtra") * scale;
        }

        public float getLineSpacingMultiplier() throws JSONException {
            // Unlike the extra spacing, the multiplier is a ratio and takes no scale.
            return (float) jsonObject.getDouble("lineSpacingMultiplier");
        }

        public float getStrokeWidth(float scale) throws JSONException {
            return (float) jsonObject.getDouble("strokeWidth") * scale;
        }

        public int getStrokeColor() throws JSONException {
            return (int) Long.parseLong(jsonObject.getString("strokeColor"), 16);
        }

        /**
         * @return maybe null
         * @throws JSONException
         */
        public Reflection[] getReflections(float scale) throws JSONException {
            // Returns null when the key is absent and an empty array when it is present but empty;
            // each Reflection keeps the scale for its rect.
            Reflection[] reflections = null;
            if (jsonObject.has("reflection")) {
                JSONArray reflectionArray = jsonObject.getJSONArray("reflection");
                int length = reflectionArray.length();
                reflections = new Reflection[length];
                for (int i = 0; i < length; i++) {
                    reflections[i] = new Reflection(reflectionArray.getJSONObject(i), scale);
                }
            }
            return reflections;
        }

        public static final class Reflection {
            private JSONObject reflectionJsonObject;

            private float templateScale;

            public Reflection(JSONObject reflectionJsonObject, float templateScale) {
                this.reflectionJsonObject = reflectionJsonObject;
                this.templateScale = templateScale;
            }

            public FrameJSONObject getRect() throws JSONException {
                return new FrameJSONObject(reflectionJsonObject.getJSONObject("rect"), templateScale);
            }

            public int getTextColor() throws JSONException {
                return (int) Long.parseLong(reflectionJsonObject.getString("textColor"), 16);
            }

            public float getRotation() throws JSONException {
                return (float) reflectionJsonObject.getDouble("rotation");
            }
        }
    }

    /**
     * Rectangle edges read from JSON, multiplied by a scale and truncated toward zero.
     */
    public static final class FrameJSONObject {
        private JSONObject jsonObject;
        private float scale;

        public FrameJSONObject(JSONObject frameJSONObject, float scale) {
            jsonObject = frameJSONObject;
            this.scale = scale;
        }

        public int getBottom() throws JSONException {
            // getInt first truncates a fractional stored value, then the scaled product is
            // truncated again: a bottom of 101 with a scale of 0.5 becomes 50, and -3 becomes -1.
            return (int) (jsonObject.getInt("bottom") * scale);
        }

        public int getTop() throws JSONException {
            return (int) (jsonObject.getInt("top") * scale);
        }

        public int getLeft() throws JSONException {
            return (int) (jsonObject.getInt("left") * scale);
        }

        public int getRight() throws JSONException {
            return (int) (jsonObject.getInt("right") * scale);
        }
    }

}

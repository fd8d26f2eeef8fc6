/*
 * Builds a collage page from the template with the given templateId. It parses the template, sizes
 * itself to the template's aspect ratio, sets the page background, the foreground overlay view and
 * the top foreground drawable, then fills a container with one TemplateCollageImageLayout per
 * photo slot, each placed by scaled frames and topped by its own foreground view.
 * parseJSONObjectSync does all of this on the calling thread. ParseJSONObjectTask instead creates
 * the slot views in its constructor, configures them in doInBackground and attaches them in
 * onPostExecute. Slot i gets id START_IMAGEVIEW_ID + i, and the later methods find slots by that
 * id, looping up to the parsed template's image count, so they act only after a parse has set
 * mTemplateJSONObject.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.R;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * 此Layout會對某個Template上每一個Frame建立一個TemplateCollageImageLayout且設定每個Frame的圖片。
 * 同時也會建立貼圖以及文字。
 */
public class TemplateLayout extends FrameLayout implements FloatingViewContainer {
	/**
	 * Gates every Log.d call in this class; while it is true, each caught exception is logged
	 * under tag "TEST" and otherwise swallowed.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Id of slot 0. Slot i is created with START_IMAGEVIEW_ID + i, and every findViewById lookup
	 * of a slot in this class depends on this numbering.
	 */
	private static final int START_IMAGEVIEW_ID = 10000;

    /**
     * Written from ParseJSONObjectTask.doInBackground on a worker thread, which is why it is
     * volatile; parseJSONObjectSync does not touch it.
     */
    public volatile int mWatermarkGravity;

	/**
	 * The last template that parsed successfully. It is null until then, and while it is null the
	 * slot loops do nothing and the default getters return their fallbacks.
	 */
	private TemplateJSONObject mTemplateJSONObject;

	/**
	 * Kept so that a new parse or cancelParseJSONObjectTask can cancel the parse still running.
	 */
	private ParseJSONObjectTask mParseJSONObjectTask;

	/**
	 * Set by the first auto-fit call that finds it zero, from the view's current size. Later
	 * templates are fitted into this same box, not into the size the previous template left, so
	 * repeated template switches do not keep shrinking the page.
	 */
	private int mOriginalHeight;

	private int mOriginalWidth;

	public TemplateLayout(Context context) {
		super(context);
	}

	public TemplateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TemplateLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 從asset中取得圖檔。
	 * @param assetManager 取得Assets的Instance。
	 * @param imagePath asset中圖檔的路徑。
	 * @return 圖檔的Drawable，讀取失敗時為null。
	 */
    private Drawable getAssetFileDrawable(AssetManager assetManager, String imagePath) {
        // Stays null if opening or decoding fails, because the IOException is only logged.
        Drawable result = null;
        try {
        	InputStream is = assetManager.open(imagePath);
        	result = Drawable.createFromStream(is, imagePath);
            is.close();
        } catch (IOException e) {
            if (DEBUG) {
                Log.d("TEST", e.toString(), e);
            }
        }
        return result;
    }

    /**
	 * 從下載的範本目錄中取得圖檔。
	 * @param context 取得context的Instance。
	 * @param imagePath 下載範本目錄中圖檔的相對路徑。
	 * @return 圖檔的Drawable，讀取失敗時為null。
	 */
    private Drawable getDownloadFileDrawable(Context context, String imagePath) {
        Drawable result = null;
        try {
            // imagePath is resolved against the app-private "downloadedtemplates" directory, which
            // Context.getDir creates if it does not exist.
            File appDir = context.getDir("downloadedtemplates", Context.MODE_PRIVATE);
            InputStream is = context.getContentResolver().openInputStream(Uri.fromFile(new File(appDir, imagePath)));
        	result = Drawable.createFromStream(is, imagePath);
            is.close();
        } catch (IOException e) {
            if (DEBUG) {
                Log.d("TEST", e.toString(), e);
            }
        }
        return result;
    }

    /**
     * Picks the source from the template's resType: "asset" reads from the APK assets and
     * "download" reads from the downloaded-templates directory. Any other value, or a failed read,
     * gives null, and setBackground or setForeground then shows no drawable.
     */
    private Drawable getFileDrawable(Context context, String resType, String imagePath) {
    	Drawable drawable = null;
        if ("asset".equals(resType)) {
        	drawable = getAssetFileDrawable(context.getAssets(), imagePath);
        } else if ("download".equals(resType)) {
        	drawable = getDownloadFileDrawable(context, imagePath);
        }
        return drawable;
    }

    /**
     * Parses and applies the template on the calling thread. With resolution > 0 the longer side
     * is fixed to resolution; otherwise the template is fitted into the view's first recorded
     * size. Any exception is logged and ends the method, so views may be left half updated.
     */
    public void parseJSONObjectSync(FloatingViewBuilder floatingViewBuilder, int imageCount,
            int templateIndex, int templateId, int resolution, boolean loadStickerAndTexts) {
        try {
        	Context context = getContext();
        	mTemplateJSONObject = new TemplateJSONObject(TemplateJSONParser.parse(getContext(), templateId, false));

        	String resType = mTemplateJSONObject.getResType();

        	String templateBackgoundImagePath = mTemplateJSONObject.getBackgroundPath();
            // A non-empty background image path takes priority over the background color.
            if (templateBackgoundImagePath.length() > 0) {
            	setBackground(getFileDrawable(context, resType, templateBackgoundImagePath));
            } else {
            	setBackgroundColor(mTemplateJSONObject.getBackgroundColor());
            }

    		int templateHeight = mTemplateJSONObject.getHeight();
    		int templateWidth = mTemplateJSONObject.getWidth();
            float scale;
            int layoutHeight;
            int layoutWidth;
            if (resolution > 0) {
                if (templateHeight >= templateWidth) {
                    layoutHeight = resolution;
                    // The shorter side is rounded to a multiple of 10. Example: a 720x1280
                    // template at resolution 1920 gives round(720 / 1280 * 1920 / 10) * 10 = 1080
                    // for the width.
                    layoutWidth = Math.round((float) templateWidth / templateHeight * resolution / 10) * 10;
                } else {
                    layoutWidth = resolution;
                    layoutHeight = Math.round((float) templateHeight / templateWidth * resolution / 10) * 10;
                }
                // The scale always comes from the longer side, which is exactly resolution. Example:
                // a 900x600 template at resolution 1000 gives height 670 and scale 1000 / 900 ≈
                // 1.111.
                scale = templateHeight >= templateWidth ? (float) layoutHeight / templateHeight
                        : (float) layoutWidth / templateWidth;
            } else {
        		// If the view has not been laid out yet, these are 0. A stored 0 is replaced on
        		// the next call because the checks below test for zero, but this call then
        		// computes scale 0.
        		layoutHeight = getHeight();
        		layoutWidth = getWidth();
        		if (mOriginalWidth == 0) {
        			mOriginalWidth = layoutWidth;
        		}
        		if (mOriginalHeight == 0) {
        			mOriginalHeight = layoutHeight;
        		}

        		// Uniform fit on the tighter axis. Example: a 1080x1080 box and a 600x900 template
        		// give min(1.8, 1.2) = 1.2, so the layout becomes 720x1080.
        		scale = Math.min((float) mOriginalWidth / templateWidth, (float) mOriginalHeight / templateHeight);
        		layoutHeight = Math.round(templateHeight * scale);
        		layoutWidth = Math.round(templateWidth * scale);
            }

            // The existing params object is changed in place, so the new size takes effect on this
            // view's next layout pass.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
    		layoutParams.height = layoutHeight;
    		layoutParams.width = layoutWidth;
    		if (loadStickerAndTexts) {
        		// Stickers and texts are placed using the same scale and the page center, half of
        		// the new width and height.
        		mTemplateJSONObject.startGetStickerAndTextArrayTask(this, floatingViewBuilder, scale, layoutWidth / 2, layoutHeight / 2);
    		}

            String templateForegroundImagePath = mTemplateJSONObject.getForegroundPath();
            if (templateForegroundImagePath.length() > 0) {
            	findViewById(R.id.template_layout_foregroundview).setBackground(getFileDrawable(context, resType, templateForegroundImagePath));
            } else {
            	findViewById(R.id.template_layout_foregroundview).setBackgroundColor(mTemplateJSONObject.getForegroundColor());
            }

            // Drawn over all children through FrameLayout.setForeground; passing null removes any
            // foreground left by a previous template.
            String templateForeForegroundImagePath = mTemplateJSONObject.getForeForegroundPath();
            if (templateForeForegroundImagePath.length() > 0) {
            	setForeground(getFileDrawable(context, resType, templateForeForegroundImagePath));
            } else {
            	setForeground(null);
            }

            FrameLayout container = (FrameLayout) findViewById(R.id.template_layout_container);

            // Clears the previous template's slots first, so slot ids stay unique when
            // findViewById looks them up.
            container.removeAllViews();

            TemplateJSONObject.PhotoMaskInfo[] photoArray = mTemplateJSONObject.getPhotoArray();

            // imageCount comes from the caller and indexes photoArray. A count above the
            // template's photo count throws ArrayIndexOutOfBoundsException, which the catch at the
            // end logs, and the remaining slots are not built.
            for (int i = 0; i < imageCount; i++) {
            	TemplateCollageImageLayout templateCollageImageLayout = new TemplateCollageImageLayout(context,
                        START_IMAGEVIEW_ID + i);
            	templateCollageImageLayout.setImageViewId(i);
            	View foregroundView = new View(context);

            	TemplateJSONObject.PhotoMaskInfo photoMaskInfo = photoArray[i];
				// The background frame, scaled, gives the slot's position and size. Example: left
				// 40, top 60, right 440, bottom 560 gives margins 40 and 60 and a 400x500 slot.
				TemplateJSONObject.FrameJSONObject backgroundFrame = photoMaskInfo.getBackgroundFrame(scale);
            	LayoutParams imageLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	    		int backgroundFrameTop = backgroundFrame.getTop();
	    		int backgroundFrameLeft = backgroundFrame.getLeft();
	    		int backgroundFrameBottom = backgroundFrame.getBottom();
	    		int backgroundFrameRight = backgroundFrame.getRight();
	    		imageLayoutParams.leftMargin = backgroundFrameLeft;
	    		imageLayoutParams.topMargin = backgroundFrameTop;
	    		imageLayoutParams.height = backgroundFrameBottom - backgroundFrameTop;
	    		imageLayoutParams.width = backgroundFrameRight - backgroundFrameLeft;

                Drawable drawable;
	    		String foregroundImagePath = photoMaskInfo.getForegroundPath();
                TemplateJSONObject.FrameJSONObject frame;
	    		// A slot foreground image uses its own scaled frame. Without one, a color drawable
	    		// in the template's foreground color covers exactly the background frame.
	    		if (foregroundImagePath.length() > 0) {
	    			frame = photoMaskInfo.getForegroundFrame(scale);
	    			drawable = getFileDrawable(context, resType, foregroundImagePath);
                } else {
                	drawable = new ColorDrawable(mTemplateJSONObject.getForegroundColor());
                	frame = backgroundFrame;
	    		}
                int top = frame.getTop();
	    		int left = frame.getLeft();
	    		int bottom = frame.getBottom();
	    		int right = frame.getRight();
	    		LayoutParams foregroundLayoutParams = new LayoutParams(right - left, bottom - top);
                foregroundLayoutParams.topMargin = top;
                foregroundLayoutParams.leftMargin = left;

            	templateCollageImageLayout.setLayoutParams(imageLayoutParams);

            	String backgoundImagePath = photoMaskInfo.getBackgroundPath();
        		// Here, unlike the template-level paths, a null slot background path is accepted
        		// and falls back to the slot's background color.
        		if (backgoundImagePath != null && backgoundImagePath.length() > 0) {
            		templateCollageImageLayout.setBackground(getFileDrawable(context, resType, backgoundImagePath));
        		} else {
            		templateCollageImageLayout.setBackgroundColor(photoMaskInfo.getBackgroundColor());
        		}

            	foregroundView.setBackground(drawable);
                foregroundView.setLayoutParams(foregroundLayoutParams);

				// The inner frame is the photo area inside the slot, and its width and height size
				// the mask. Example: left 10 and right 210 give a mask 200 wide.
				TemplateJSONObject.FrameJSONObject innerFrame = photoMaskInfo.getInnerFrame(scale);

        		int innerFrameRight = innerFrame.getRight();
        		int innerFrameLeft = innerFrame.getLeft();
        		int innerFrameBottom = innerFrame.getBottom();
        		int innerFrameTop = innerFrame.getTop();
            	templateCollageImageLayout.setInnerFrame(innerFrameTop, innerFrameLeft, innerFrameBottom, innerFrameRight);
            	// Rotation is applied to the whole slot, so the foreground view and mask rotate
            	// with the photo.
            	templateCollageImageLayout.setRotation(photoMaskInfo.getRotation());

            	String maskImagePath = photoMaskInfo.getMaskImagePath();
    			if (maskImagePath.length() > 0) {
        			templateCollageImageLayout.setMaskPathSync(maskImagePath, resType, innerFrameRight - innerFrameLeft,
        			        innerFrameBottom - innerFrameTop);
    			}
    			// Added after the slot's own children, so FrameLayout draws it above the photo.
    			templateCollageImageLayout.addView(foregroundView);

				container.addView(templateCollageImageLayout);
            }
            invalidate();
        } catch (Exception e) {
            if (DEBUG) {
                Log.d("TEST", e.toString(), e);
            }
        }
    }

	/**
	 * Calls getGetStickerAndTextArrayTask on the template and getLoadBitmapTask on each slot that
	 * is found; the return values are not kept.
	 */
	public void getAllTasks() {
        if (mTemplateJSONObject != null) {
            mTemplateJSONObject.getGetStickerAndTextArrayTask();

            try {
                int imageCount = mTemplateJSONObject.getImageCount();

                for (int i  = 0; i < imageCount; i++) {
                    TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + i);
                    if (templateCollageImageLayout != null) {
                    	templateCollageImageLayout.getLoadBitmapTask();
                    }
                }
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
        }
	}

	/**
	 * Starts an asynchronous parse. The sticker task of the current template and any parse still
	 * running are cancelled first, so only the newest task goes on to touch this layout. The task
	 * is returned so the caller can keep track of it.
	 */
	public AsyncTask<Void, Void, Void> startParseJSONObjectTask(
	        FloatingViewBuilder floatingViewBuilder, Runnable callback, int imageCount,
            int templateId, boolean loadStickerAndTexts) {
        if (mTemplateJSONObject != null) {
            mTemplateJSONObject.cancelGetStickerAndTextArrayTask();
        }

        if (mParseJSONObjectTask != null) {
            mParseJSONObjectTask.cancel(true);
            mParseJSONObjectTask = null;
        }
        mParseJSONObjectTask = new ParseJSONObjectTask(floatingViewBuilder, callback,
                imageCount, templateId, loadStickerAndTexts);
        // The task is handed to AsyncTaskUtil.executeInParallel rather than to execute, and it
        // runs from the state prepared by its constructor on this thread.
        AsyncTaskUtil.executeInParallel(mParseJSONObjectTask);
		return mParseJSONObjectTask;
	}

	/**
	 * Stops everything this layout has started: the parse task, the template's sticker and text
	 * task, and each slot's bitmap load. Slots that are not found are skipped.
	 */
	public void cancelParseJSONObjectTask() {
		if (mParseJSONObjectTask != null) {
            mParseJSONObjectTask.cancel(true);
            mParseJSONObjectTask = null;
        }

        if (mTemplateJSONObject != null) {
            mTemplateJSONObject.cancelGetStickerAndTextArrayTask();

            try {
                int imageCount = mTemplateJSONObject.getImageCount();

                for (int i  = 0; i < imageCount; i++) {
                    TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + i);
                    if (templateCollageImageLayout != null) {
                        templateCollageImageLayout.cancelLoadBitmapTask();
                    }
                }
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
        }
	}

	/**
	 * An index with no matching slot is ignored, but the page is still invalidated.
	 */
	public void setBitmap(Bitmap bitmap, int imageViewIndex) {
	    TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + imageViewIndex);
        if (templateCollageImageLayout != null) {
        	templateCollageImageLayout.setImageBitmap(bitmap);
        }
		invalidate();
	}

    /**
     * Returns {height, width} of the slot's inner photo area, in that order, or null when no slot
     * has that index.
     */
    protected int[] getImageViewHeightAndWidth(int imageViewIndex) {
        TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + imageViewIndex);
        if (templateCollageImageLayout != null) {
            return new int[] {templateCollageImageLayout.getInnerHeight(), templateCollageImageLayout.getInnerWidth()};
        }
        return null;
    }

	/**
	 * Loops over the parsed template's image count, not the imageCount given to the parse, and
	 * skips ids with no slot; it does nothing before a template is parsed.
	 */
	public void setImageViewsTouchListener(OnTouchListener onTouchListener) {
		if (mTemplateJSONObject != null) {
    		try {
    			int imageCount = mTemplateJSONObject.getImageCount();

    			for (int i  = 0; i < imageCount; i++) {
        			TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + i);
        			if (templateCollageImageLayout != null) {
        				templateCollageImageLayout.setImageViewOnTouchListener(onTouchListener);
            		}
    			}
    		} catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
    		}
	    }
	}

	/**
	 * Same lookup rules as setImageViewsTouchListener, applied to long clicks.
	 */
	public void setImageViewsLongClickListener(OnLongClickListener onLongClickListener) {
		if (mTemplateJSONObject != null) {
    		try {
    			int imageCount = mTemplateJSONObject.getImageCount();

    			for (int i  = 0; i < imageCount; i++) {
    				TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + i);
        			if (templateCollageImageLayout != null) {
        				templateCollageImageLayout.setImageViewOnLongClickListener(onLongClickListener);
            		}
    			}
    		} catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
    		}
	    }
	}

	/**
	 * 取得所有的TemplateCollageImageView
	 */
	public TemplateCollageImageView[] getImageViews() {
	    // Null when no template has been parsed. Otherwise the array has one entry per photo in
	    // the template, in slot order.
	    TemplateCollageImageView[] imageViewArray = null;
	    if (mTemplateJSONObject != null) {
    		try {
    			int imageCount = mTemplateJSONObject.getImageCount();
    			imageViewArray = new TemplateCollageImageView[imageCount];

    			for (int i = 0; i < imageCount; i++) {
    				TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + i);
    			    imageViewArray[i] = templateCollageImageLayout.getImageView();
    			}
    		} catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
    		}
	    }
	    return imageViewArray;
	}

	/**
	 * Each slot saves under its own index i with the same saveCount, so reEdit must run on a
	 * layout built from the same template for slot i to get back its own state.
	 */
	public void saveForReEdit(SharedPreferences sp, int saveCount) {
        if (mTemplateJSONObject != null) {
            try {
                int imageCount = mTemplateJSONObject.getImageCount();

                for (int i  = 0; i < imageCount; i++) {
                    TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + i);
                    if (templateCollageImageLayout != null) {
                        templateCollageImageLayout.saveForReEdit(sp, saveCount, i);
                    }
                }
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
        }
	}

	/**
	 * Mirror of saveForReEdit: slot i reads the state that was saved with the same saveCount and
	 * index.
	 */
	public void reEdit(SharedPreferences sp, int saveCount) {
        if (mTemplateJSONObject != null) {
            try {
                int imageCount = mTemplateJSONObject.getImageCount();

                for (int i  = 0; i < imageCount; i++) {
                    TemplateCollageImageLayout templateCollageImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + i);
                    if (templateCollageImageLayout != null) {
                        templateCollageImageLayout.reEdit(sp, saveCount, i);
                    }
                }
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
        }
	}

	@Override
    public void addFloatingView(FloatingViewBuilder floatingViewBuilder, CollageFloatingViewInfo info) {
        // Text adds a text view plus one more text view per reflection, and a sticker adds a
        // sticker; other types add nothing. These views go straight into this layout, not into the
        // frame container.
        switch (info.getType()) {
        case FloatingView.TYPE_TEXT: // text
            addView(floatingViewBuilder.newTextByInfo(info));

            // A null reflection array means the text view is added alone.
            CollageFloatingViewInfo[] viewArray = info.getReflections();
            if (viewArray != null) {
                for (CollageFloatingViewInfo reflectionTextInfo : viewArray) {
                    addView(floatingViewBuilder.newTextByInfo(reflectionTextInfo));
                }
            }
            break;
        case FloatingView.TYPE_STICKER: // sticker
            // When the sticker cannot be built, the IOException is only logged and no view is
            // added.
            try {
                addView(floatingViewBuilder.newStickerByInfo(info));
            } catch (IOException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
            break;
        }
    }

    /**
     * index must name an existing slot, because the lookup result is used without a check.
     */
    public void addImageView(int index) {
        TemplateCollageImageLayout frameImageLayout = (TemplateCollageImageLayout) findViewById(START_IMAGEVIEW_ID + index);
        frameImageLayout.addView();
    }

    /**
     * Falls back to "DEFAULT" when no template is parsed or the font name cannot be read.
     */
    public String getDefaultTypefaceName() {
        if (mTemplateJSONObject != null) {
            try {
                return mTemplateJSONObject.getDefaultTextFontName();
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
        }
        return "DEFAULT";
    }

    /**
     * Falls back to Color.WHITE when no template is parsed or the color cannot be read.
     */
    public int getDefaultTextColor() {
        if (mTemplateJSONObject != null) {
            try {
                return mTemplateJSONObject.getDefaultTextColor();
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
        }
        return Color.WHITE;
    }

    /**
     * False when no template is parsed or the flag cannot be read.
     */
    public boolean needBlurredPhotoBackground() {
        if (mTemplateJSONObject != null) {
            try {
                return mTemplateJSONObject.needBlurredPhotoBackground();
            } catch (JSONException e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
        }
        return false;
    }

	/**
	 * Runs the template parse off the main thread. Values computed in doInBackground go into
	 * volatile fields, and onPostExecute reads them on the main thread to apply the page settings
	 * and attach the prepared slot views.
	 */
	private final class ParseJSONObjectTask extends AsyncTask<Void, Void, Void> {
	    /**
	     * Written in doInBackground and read in onPostExecute to place stickers and texts.
	     */
	    private volatile float scale;
	    private int imageCount;
	    private int templateId;
	    private boolean loadStickerAndTexts;
	    private FloatingViewBuilder floatingViewBuilder;
	    private Runnable callback;
	    private volatile TemplateCollageImageLayout[] templateCollageImageLayouts;
	    private volatile View[] foregroundViews;
        private volatile int templateBackgoundImageColor;
        private volatile int templateForegroundImageColor;
        private volatile String resType;
        private volatile String templateBackgoundImagePath;
        private volatile String templateForegroundImagePath;
        private volatile String templateForeForegroundImagePath;
        private volatile TemplateJSONObject parsedTemplate;
        private volatile int newLayoutHeight;
        /**
         * -1 marks that no size was computed. It stays -1 if parsing threw before that point, and
         * onPostExecute then keeps the old layout params.
         */
        private volatile int newLayoutWidth = -1;
        /**
         * Captured in the constructor on the calling thread, so doInBackground never reads the
         * view's size from the worker thread.
         */
        private final int viewHeight;
        private final int viewWidth;

	    /**
	     * Creates one slot layout and one foreground view per image on the calling thread, using
	     * the same id numbering as the sync path. doInBackground only configures these views, and
	     * onPostExecute attaches them.
	     */
	    public ParseJSONObjectTask(FloatingViewBuilder floatingViewBuilder,
                Runnable callback, int imageCount, int templateId, boolean loadStickerAndTexts) {
	        super();
	        this.floatingViewBuilder = floatingViewBuilder;
	        this.callback = callback;
	        this.imageCount = imageCount;
	        this.templateId = templateId;
	        this.loadStickerAndTexts = loadStickerAndTexts;
	        viewHeight = getHeight();
	        viewWidth = getWidth();

            templateCollageImageLayouts = new TemplateCollageImageLayout[imageCount];
            foregroundViews = new View[imageCount];

            Context context = getContext();

            for (int i = 0; i < imageCount; i++) {
            	templateCollageImageLayouts[i] = new TemplateCollageImageLayout(context,
                        START_IMAGEVIEW_ID + i);
            	templateCollageImageLayouts[i].setImageViewId(i);
            	foregroundViews[i] = new View(context);
            }
        }

	    @Override
	    protected Void doInBackground(Void... params) {
            try {
                Context context = getContext();

                // Parsing and every getter below can throw. The catch logs the exception and
                // returns normally, so onPostExecute still runs with whatever fields were set
                // before the failure.
                TemplateJSONObject templateJSONObject = new TemplateJSONObject(TemplateJSONParser.parse(getContext(), templateId, false));
                parsedTemplate = templateJSONObject;

                resType = templateJSONObject.getResType();

                templateBackgoundImagePath = templateJSONObject.getBackgroundPath();
                // The color is read only when the path is empty; onPostExecute checks the path
                // again to choose between the two.
                if (templateBackgoundImagePath.length() <= 0) {
                    templateBackgoundImageColor = templateJSONObject.getBackgroundColor();
                }

        		int templateHeight = templateJSONObject.getHeight();
        		int templateWidth = templateJSONObject.getWidth();

        		// Same auto-fit as parseJSONObjectSync but without the fixed-resolution option,
        		// and it shares the same mOriginalWidth and mOriginalHeight box.
        		int layoutHeight = viewHeight;
        		int layoutWidth = viewWidth;
        		if (mOriginalWidth == 0) {
        			mOriginalWidth = layoutWidth;
        		}
        		if (mOriginalHeight == 0) {
        			mOriginalHeight = layoutHeight;
        		}

        		scale = Math.min((float) mOriginalWidth / templateWidth, (float) mOriginalHeight / templateHeight);
        		layoutHeight = Math.round(templateHeight * scale);
        		layoutWidth = Math.round(templateWidth * scale);

                newLayoutHeight = layoutHeight;
                newLayoutWidth = layoutWidth;

                templateForegroundImagePath = templateJSONObject.getForegroundPath();
                if (templateForegroundImagePath.length() <= 0) {
                    templateForegroundImageColor = templateJSONObject.getForegroundColor();
                }

                templateForeForegroundImagePath = templateJSONObject.getForeForegroundPath();

                mWatermarkGravity = templateJSONObject.getWatermarkGravity();

                TemplateJSONObject.PhotoMaskInfo[] photoArray = templateJSONObject.getPhotoArray();

                // Stops configuring slots once the task is cancelled. A cancelled AsyncTask does
                // not run onPostExecute, so partly configured slots are never attached.
                for (int i = 0; i < imageCount && !isCancelled(); i++) {
                    TemplateJSONObject.PhotoMaskInfo photoMaskInfo = photoArray[i];
                    TemplateJSONObject.FrameJSONObject backgroundFrame = photoMaskInfo.getBackgroundFrame(scale);
                    LayoutParams imageLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    int backgroundFrameTop = backgroundFrame.getTop();
                    int backgroundFrameLeft = backgroundFrame.getLeft();
                    int backgroundFrameBottom = backgroundFrame.getBottom();
                    int backgroundFrameRight = backgroundFrame.getRight();
                    imageLayoutParams.leftMargin = backgroundFrameLeft;
                    imageLayoutParams.topMargin = backgroundFrameTop;
                    imageLayoutParams.height = backgroundFrameBottom - backgroundFrameTop;
                    imageLayoutParams.width = backgroundFrameRight - backgroundFrameLeft;

                    Drawable drawable;
                    String foregroundImagePath = photoMaskInfo.getForegroundPath();
                    TemplateJSONObject.FrameJSONObject frame;
                    if (foregroundImagePath.length() > 0) {
                        frame = photoMaskInfo.getForegroundFrame(scale);
                        drawable = getFileDrawable(context, resType, foregroundImagePath);
                    } else {
                        drawable = new ColorDrawable(templateJSONObject.getForegroundColor());
                        frame = backgroundFrame;
                    }
                    int top = frame.getTop();
                    int left = frame.getLeft();
                    int bottom = frame.getBottom();
                    int right = frame.getRight();
                    LayoutParams foregroundLayoutParams = new LayoutParams(right - left, bottom - top);
                    foregroundLayoutParams.topMargin = top;
                    foregroundLayoutParams.leftMargin = left;

                    TemplateCollageImageLayout templateCollageImageLayout = templateCollageImageLayouts[i];

                    templateCollageImageLayout.setLayoutParams(imageLayoutParams);

                    String backgoundImagePath = photoMaskInfo.getBackgroundPath();
                    if (backgoundImagePath != null && backgoundImagePath.length() > 0) {
                        templateCollageImageLayout.setBackground(getFileDrawable(context, resType, backgoundImagePath));
                    } else {
                        templateCollageImageLayout.setBackgroundColor(photoMaskInfo.getBackgroundColor());
                    }

                    View foregroundView = foregroundViews[i];

                    foregroundView.setBackground(drawable);
                    foregroundView.setLayoutParams(foregroundLayoutParams);

                    TemplateJSONObject.FrameJSONObject innerFrame = photoMaskInfo.getInnerFrame(scale);

                    int innerFrameRight = innerFrame.getRight();
                    int innerFrameLeft = innerFrame.getLeft();
                    int innerFrameBottom = innerFrame.getBottom();
                    int innerFrameTop = innerFrame.getTop();
                    templateCollageImageLayout.setInnerFrame(innerFrameTop, innerFrameLeft, innerFrameBottom, innerFrameRight);
                    templateCollageImageLayout.setRotation(photoMaskInfo.getRotation());

                    String maskImagePath = photoMaskInfo.getMaskImagePath();
                    if (maskImagePath.length() > 0) {
                        // Uses setMaskPath, where the sync path uses setMaskPathSync.
                        templateCollageImageLayout.setMaskPath(maskImagePath, resType, innerFrameRight - innerFrameLeft,
                                innerFrameBottom - innerFrameTop);
                    }
                }
            } catch (Exception e) {
                if (DEBUG) {
                    Log.d("TEST", e.toString(), e);
                }
            }
            return null;
	    }

	    @Override
        protected void onPostExecute(Void result) {
	        // A failed parse keeps the previously parsed template, so the slot loops keep working
	        // against it.
	        if (parsedTemplate != null) {
	            mTemplateJSONObject = parsedTemplate;
	        }
	        // parsedTemplate is set before the size is computed, so when this branch runs,
	        // mTemplateJSONObject already holds the new template.
	        if (newLayoutWidth >= 0) {
	            ViewGroup.LayoutParams layoutParams = getLayoutParams();
	            layoutParams.height = newLayoutHeight;
	            layoutParams.width = newLayoutWidth;
	            if (loadStickerAndTexts) {
	                mTemplateJSONObject.startGetStickerAndTextArrayTask(TemplateLayout.this, floatingViewBuilder, scale, newLayoutWidth / 2, newLayoutHeight / 2);
	            }
	        }
	        Context context = getContext();
	        FrameLayout container = (FrameLayout) findViewById(R.id.template_layout_container);

	        // Old slots are removed before the new ones are added, so each slot id appears only
	        // once in the container.
	        container.removeAllViews();

            // Paths are null-checked here because a failed parse can leave them unset.
            if (templateBackgoundImagePath != null && templateBackgoundImagePath.length() > 0) {
                setBackground(getFileDrawable(context, resType, templateBackgoundImagePath));
            } else {
                setBackgroundColor(templateBackgoundImageColor);
            }

            if (templateForegroundImagePath != null && templateForegroundImagePath.length() > 0) {
                findViewById(R.id.template_layout_foregroundview).setBackground(getFileDrawable(context, resType, templateForegroundImagePath));
            } else {
                findViewById(R.id.template_layout_foregroundview).setBackgroundColor(templateForegroundImageColor);
            }

            if (templateForeForegroundImagePath != null && templateForeForegroundImagePath.length() > 0) {
                setForeground(getFileDrawable(context, resType, templateForeForegroundImagePath));
            } else {
                setForeground(null);
            }

            // Each foreground view goes into its slot last, so it draws above the photo, and then
            // the slot is added to the container in index order.
            for (int i = 0; i < imageCount; i++) {
                templateCollageImageLayouts[i].addView(foregroundViews[i]);

                container.addView(templateCollageImageLayouts[i]);
            }
            invalidate();

            // Called only after every view has been attached, so the callback can find slots by
            // id.
            if (callback != null) {
                callback.run();
            }
	    }
	}
}

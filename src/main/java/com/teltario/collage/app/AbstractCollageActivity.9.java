package com.teltario.collage.app;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.teltario.collage.R;
import com.teltario.collage.floatingview.FloatingColorTemplatesContainerLayout;
import com.teltario.collage.floatingview.FloatingTextView;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.stickerpicker.StickerAdapter;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.purchase.PurchaseManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the base activity for collage editing. It builds and restores text and sticker floating
 * views, keeps an info entry for each in mFloatingViewInfoList, and switches the template, text
 * and sticker panels.
 */
public abstract class AbstractCollageActivity extends AppCompatActivity
        implements View.OnClickListener,
        MenuHelper.UpdateListener, StickerTabContainerLayout.OnClickStickerTabListener,
        TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder,
        FloatingViewRootLayoutContainer, WeakReferenceHandler.MessageHandler,
        ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore {

    protected DisplayMetrics mDisplayMetrics;
    /**
     * Ids handed out here start one above the fixed watermark id 256104 and only grow, so text and
     * sticker views made by newText or newSticker never take the watermark's id.
     */
    protected AtomicInteger floatingViewIdStart = new AtomicInteger(256105);


    public LinearLayout mStickerTabLayout;

    private FrameLayout mImageBackgroundLayout;

    // view change for Text format in & out
    protected View mTemplateLayout;

    public LinearLayout mTextLayout;
    public LinearLayout mStickerLayout;

    protected boolean mFromPromotion = false;

    private StickerAdapter mStickerAdapter = null;

    /**
     * This list holds one saved info per floating view. The newText, newSticker and ByInfo methods
     * all append to it.
     */
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

    /**
     * Shrinks the text until it fits a scaled box. A negative width or height, or a null view,
     * leaves it untouched; zero is allowed. Compound assignment on the int sizes truncates: 301 *
     * 1.5 = 451.5 becomes 451.
     */
    public void setCorrectViewSize(FloatingView floatingView, int intWidth, int intHeight, float textSize, float scale) {
        if(floatingView == null || intWidth < 0 || intHeight < 0) {
            return;
        }
        intWidth *= scale;
        intHeight *= scale;
        textSize *= scale;
        float textMaxWidth;
        FloatingTextView floatingTextView = floatingView.getTextView();
        int[] textViewSize = getViewSize(getApplicationContext(), floatingTextView, textSize, intWidth, intHeight);
        floatingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        floatingTextView.setMaxWidth(intWidth);
        floatingTextView.setMaxHeight(intHeight);

        // First pass: the text size drops by 1 px until the wrapped height fits. Each step
        // measures a throwaway copy, so the real view is only resized.
        while (textViewSize[1] > intHeight) {
            textSize -= 1;
            textViewSize = getViewSize(getApplicationContext(), floatingTextView, textSize, intWidth, intHeight);
            floatingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        textMaxWidth = floatingTextView.getTextMaxWidth();
        // Second pass: the size drops by 0.5 px until the widest line fits, but never goes below 1
        // px.
        while(textMaxWidth > intWidth && textSize > 1){
            textSize -= 0.5f;
            floatingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textMaxWidth = floatingTextView.getTextMaxWidth();
        }
    }

    /**
     * Measures a fresh TextView so the real view's layout is left alone. Width is capped (AT_MOST)
     * and height is unbounded, so the height shows wrapping at intWidth. Only the text, size and
     * typeface are copied.
     */
    public int[] getViewSize(Context context, TextView textView, float textSize, int intWidth, int intHeight) {
        TextView textView2 = new TextView(context);
        textView2.setText(textView.getText().toString());
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView2.setTypeface(textView.getTypeface());
        textView2.measure(View.MeasureSpec.makeMeasureSpec(intWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new int[] {textView2.getMeasuredWidth(), textView2.getMeasuredHeight()};
    }

    //override the function, return the default type for derived class
    public String getDefaultTypefaceName() {
        // Subclasses can override this; the name is looked up through FontAdapter when a text view
        // is created.
        return "DEFAULT";
    }

    public int getDefaultTextColor() {
        // The default text color is opaque white in ARGB.
        return 0xFFFFFFFF;
    }

    public FloatingView newText(String content) {
        CollageFloatingViewInfo floatingViewInfo = new CollageFloatingViewInfo();

        //create floating text view
        FloatingView floatingView = new FloatingView(this, 55, true, true);
        // Every new text view takes the next id from the shared counter, so each call gets a
        // distinct id.
        floatingView.setId(floatingViewIdStart.getAndIncrement());
        FrameLayout.LayoutParams floatingViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        floatingView.setLayoutParams(floatingViewParams);

        //set default parameters to text
        FloatingTextView textView = floatingView.getTextView();
        if (textView != null) {
            String typefaceName = getDefaultTypefaceName();

            floatingView.setTypefaceName(getDefaultTypefaceName());
            Resources resources = this.getResources();
            FontAdapter fontAdapter =  FontAdapter.getInstance();
            // The base font size comes from an integer resource read by its literal id; it is in
            // dp until converted below.
            int textSize = resources.getInteger(2131492865);
            float shadowInfo[] = {0, 0, 0, 0xFF000000};

            // The int text size is halved with truncation (25 becomes 12). The first three shadow
            // values are set only in this mode. Conversion to px happens after halving.
            if (mFromPromotion) {
                textSize *= 0.5; //set font-size to half because the content view is half empty
                shadowInfo[0] = 2;
                shadowInfo[1] = 4;
                shadowInfo[2] = 4;
            }
            textSize = Utils.dpTopx(getApplicationContext(), textSize);

            int halfBoundarySpace = resources.getDimensionPixelSize(R.dimen.floatingview_margin_outside);
            int btnsize = resources.getDimensionPixelSize(R.dimen.floatingview_width_height);

            this.setTextParameters(floatingView, content, Gravity.CENTER, textSize, this.getDefaultTextColor(), 4,
                    Color.BLACK, fontAdapter == null ? Typeface.DEFAULT : fontAdapter.getTypeface(typefaceName), false, false,
                    0, 1.0f, new float[]{1.0f, 255.0f, 1.0f}, 0, shadowInfo, 1, 1);

            // Orientation 1 shrinks the text to the background layout minus a margin on each side
            // and one button size. For example, 1080 - 2*20 - 60 = 980 px wide.
            if(textView.getOrientationType() == 1) {
                setCorrectViewSize(floatingView, mImageBackgroundLayout.getWidth() - (halfBoundarySpace * 2) - btnsize,
                        mImageBackgroundLayout.getHeight() - (halfBoundarySpace * 2) - btnsize, textSize);
            }

            if (mFloatingViewInfoList != null) {
                // The info is read back from the view after all parameters are set, so the saved
                // entry matches what is shown.
                floatingViewInfo = FloatingViewUtils.saveTextInfo(floatingView);
                if(floatingViewInfo != null) {
                    mFloatingViewInfoList.add(floatingViewInfo);
                } else {
                    Log.d("AbstractCollageActivity", "newText: floatingViewInfo == null");
                }
            } else {
                Log.d("AbstractCollageActivity", "newText: mFloatingViewInfoList == null");
            }
        }

        return floatingView;
    }

    /**
     * The stored offsets are scaled and then mapped through the view's current matrix before they
     * become the translation. mapVectors ignores the matrix's own translation part.
     */
    private void moveScaleRotate(View floatingView, CollageFloatingViewInfo floatingViewInfo, float scale){
        float[] dist = new float[2];
        dist[0] = floatingViewInfo.getDx() * scale;
        dist[1] = floatingViewInfo.getDy() * scale;
        floatingView.getMatrix().mapVectors(dist);
        floatingView.setTranslationX(dist[0]);
        floatingView.setTranslationY(dist[1]);
        floatingView.setScaleX(floatingViewInfo.getScaleX());
        floatingView.setScaleY(floatingViewInfo.getScaleY());
        floatingView.setRotation(floatingViewInfo.getRotate());
    }

    /**
     * Creates a text floating view from the given info
     * @param floatingViewInfo The FloatingViewInfo describing the text
     */
    @Override
    public FloatingView newTextByInfo(CollageFloatingViewInfo floatingViewInfo){
        // This restores the view at its saved size (scale 1).
        return newTextByInfo(floatingViewInfo, 1.0f);
    }

    public FloatingView newTextByInfo(CollageFloatingViewInfo floatingViewInfo, float scale) {
        FloatingView floatingView = new FloatingView(this, 55,
                floatingViewInfo.getIsMovable(), floatingViewInfo.getIsEditable());
        floatingView.setId(floatingViewInfo.getId());
        FrameLayout.LayoutParams floatingViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        floatingView.setLayoutParams(floatingViewParams);


        FloatingTextView textView = floatingView.getTextView();
        if (textView != null) {
            floatingView.setTypefaceName(floatingViewInfo.getFontName());

            Typeface currentTypeface = null;
            FontAdapter fontAdapter =  FontAdapter.getInstance();
            // If the named font cannot be found, the font falls back to DEFAULT. The info and the
            // view are renamed to match, so saving again records the font that is actually shown.
            if(floatingViewInfo.getFont() == null && fontAdapter != null) {
                currentTypeface = fontAdapter.getTypeface(floatingViewInfo.getFontName());
                if(currentTypeface == null){
                    currentTypeface = Typeface.DEFAULT;
                    FontAdapter.getInstance().setCurrentSelect(0);
                    floatingViewInfo.setFontName("DEFAULT");
                    floatingView.setTypefaceName(floatingViewInfo.getFontName());
                }
            } else {
                currentTypeface = floatingViewInfo.getFont();
            }

            int halfBoundarySpace = getResources().getDimensionPixelSize(R.dimen.floatingview_margin_outside);
            int btnsize = getResources().getDimensionPixelSize(R.dimen.floatingview_width_height);

            setTextParameters(floatingView, floatingViewInfo.getContent(),
                    floatingViewInfo.getTextGravity(), floatingViewInfo.getTextSize(),
                    floatingViewInfo.getTextColor(), floatingViewInfo.getTextStrokeWidth(),
                    floatingViewInfo.getTextStrokeColor(), currentTypeface,
                    floatingViewInfo.getTextItalic(), floatingViewInfo.getTextBold(),
                    floatingViewInfo.getTextLineSpacingExtra(), floatingViewInfo.getTextLineSpacingMultiplier(),
                    floatingViewInfo.getAlphas(), floatingViewInfo.getTextBackgroundColorIndex(),
                    floatingViewInfo.getShadowInfo(), scale, floatingViewInfo.getTextOrientationType());

            // Reflection infos are never added to the list, and an info already in it, by
            // equals(), is not added twice.
            if (mFloatingViewInfoList != null &&
                    !mFloatingViewInfoList.contains(floatingViewInfo) &&
                    !floatingViewInfo.getIsReflection()) {
                mFloatingViewInfoList.add(floatingViewInfo);
            }

            // Default infos reset the text view to wrap its content.
            if(floatingViewInfo.isDefault()){
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if(textView.getOrientationType() == 1) {
                setCorrectViewSize(floatingView, mImageBackgroundLayout.getWidth() - (halfBoundarySpace * 2) - btnsize,
                        mImageBackgroundLayout.getHeight() - (halfBoundarySpace * 2) - btnsize, floatingViewInfo.getTextSize(), scale);
            }
        }

        moveScaleRotate(floatingView, floatingViewInfo, scale);

        return floatingView;
    }

    /**
     * The lookup order matters. An attached view with id 256104 is reused first, then a saved info
     * with that id is restored, and only then is a new view built. This keeps one watermark per
     * root layout.
     */
    protected FloatingView addWatermarkFloatingView(int imageWidth, int imageHeight, int floatingViewDx, int floatingViewDy){
        //floatingViewId for current watermark floatingview, if there are more watermark
        //floatingviews oriented by same floatingViewInfoList, this should be changed
        FloatingView watermarkFloatingView =
                (FloatingView) getFloatingViewRootLayout().findViewById(256104);
        //info list of all CollageFloatingViews
        ArrayList<CollageFloatingViewInfo> infoList = getFloatingViewInfoList();
        if(watermarkFloatingView == null) {
            if (infoList != null) {
                int size = infoList.size();
                for (int i = 0; i < size; i++) {
                    CollageFloatingViewInfo info = infoList.get(i);
                    //info of watermark floatingview
                    if(info != null && 256104 == info.getId()) {
                        // On this restore path the method returns before the passed size and
                        // offsets are applied. The view keeps the width, height and offsets stored
                        // in its info.
                        try {
                            watermarkFloatingView = newStickerByInfo(info);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        getFloatingViewRootLayout().addView(watermarkFloatingView);
                        return watermarkFloatingView;
                    }
                }
            }
            //no saved info, create a new watermark view
            watermarkFloatingView = new FloatingView(this, 66, true, false);
            FrameLayout.LayoutParams floatingViewParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            watermarkFloatingView.setLayoutParams(floatingViewParams);
            watermarkFloatingView.setId(256104);
        }

        FloatingImageView floatingImageView = watermarkFloatingView.getImageView();
        if (floatingImageView != null) {
            floatingImageView.setImageResource(R.drawable.asus);
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            floatingImageView.setLayoutParams(imageViewParams);
        }

        watermarkFloatingView.setTranslationX(floatingViewDx);
        watermarkFloatingView.setTranslationY(floatingViewDy);
        // A view that already has a parent cannot be added again; addView would throw
        // IllegalStateException.
        if(watermarkFloatingView.getParent() == null) {
            getFloatingViewRootLayout().addView(watermarkFloatingView);
        }

        //if the floatingViewInfo does not exist, add the current one by saving the current info
        if (infoList != null) {
            CollageFloatingViewInfo info = null;
            int size = infoList.size();
            for (int i = 0; i < size; i++) {
                CollageFloatingViewInfo tempInfo = infoList.get(i);
                //info of watermark floatingview
                if(tempInfo != null && 256104 == tempInfo.getId()) {
                    info = tempInfo;
                    break;
                }
            }
            // The info is created once and then updated in place, so repeated calls never add a
            // second watermark entry here.
            if (info == null) {
                info = FloatingViewUtils.saveStickerInfo(watermarkFloatingView);
                infoList.add(info);
            }
            // change the info to the modified value
            info.setWidth(imageWidth);
            info.setHeight(imageHeight);
            info.setDx(floatingViewDx);
            info.setDy(floatingViewDy);
        }

        return  watermarkFloatingView;
    }

    /**
     * This function is used to set the current textView parameters
     * @param floatingView  Use to fetch the childView
     * @param text  The text string
     * @param gravity the gravity
     * @param textsize the size of text
     * @param textcolor the color of text
     * @param outlinesize the size of outline
     * @param outlinecolor the color of outline
     * @param typeface the typeface of text
     * @param isItalic if the text is italic
     * @param isBold   if the text is bold
     * @param lineSpacingExtra the blank space between two line
     * @param lineSpacingMultiplier the multiplied line blank space
     */
    private void setTextParameters(FloatingView floatingView, String text, int gravity, float textsize,
                                   int textcolor, float outlinesize, Integer outlinecolor,
                                   Typeface typeface, boolean isItalic, boolean isBold,
                                   float lineSpacingExtra, float lineSpacingMultiplier, float[] alpha,
                                   int textBackgroundColorIndex, float[] shadowInfo, float scale, int textOrientationType) {
        if(floatingView != null){
            FloatingTextView textview = floatingView.getTextView();
            // The orientation must be set before it is read back below. Orientation 2 caps the
            // text box to the root layout minus a margin on each side and one button size, times
            // scale. For example, (1080 - 2*20 - 60) * 1.0 = 980.
            textview.setOrientationType(textOrientationType);

            int halfBoundarySpace = getResources().getDimensionPixelSize(R.dimen.floatingview_margin_outside);
            int btnsize = getResources().getDimensionPixelSize(R.dimen.floatingview_width_height);
            if(textview.getOrientationType() == 2) {
                int screenSize[] = getFloatingViewRootLayoutSize();
                textview.setMaxHeight((int) ((screenSize[1] - (halfBoundarySpace * 2) - btnsize) * scale));
                textview.setMaxWidth((int) ((screenSize[0] - (halfBoundarySpace * 2) - btnsize) * scale));
            }

            if (textview != null) {
                //set the scale in textview
                textview.setSaveScale(scale);

                textview.setText(text);
                textview.setGravity(gravity);

                //set parameters to the text
                textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize * scale);
                textview.setTextColor(textcolor);
                textview.setStroke(outlinesize, outlinecolor);
                // The style bits combine, so bold plus italic gives BOLD | ITALIC, which equals
                // Typeface.BOLD_ITALIC.
                textview.setTypeface(typeface, (isBold ? Typeface.BOLD : 0) | (isItalic ? Typeface.ITALIC : 0));
                textview.getPaint().setAntiAlias(true);
                textview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textview.setLineSpacing(lineSpacingExtra * scale, lineSpacingMultiplier);

                setTextBackgroundColor(floatingView, textBackgroundColorIndex, scale);

                setFloatingViewAlpha(floatingView, alpha);

                textview.setShadow(shadowInfo);
            }
        }

    }

    public FloatingView newSticker(String imagePath, int imagePathType) throws IOException {
        //create floatingview object
        FloatingView floatingView = new FloatingView(this, 66, true, true);
        //set layout parameters
        FrameLayout.LayoutParams floatingViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        floatingView.setLayoutParams(floatingViewParams);
        // The sticker id comes from the same counter as text views, so text and sticker ids never
        // clash.
        floatingView.setId(floatingViewIdStart.getAndIncrement());

        FloatingImageView imageView = floatingView.getImageView();
        if (imageView != null) {
            // Types 2 and 3 both load from a download path. Any other type sets no image but is
            // still sized below.
            switch (imagePathType){
                case 1:
                    imageView.setImageAssetPath(imagePath);
                    break;
                case 2:
                case 3:
                    imageView.setImageDownloadPath(imagePath);
                    break;
            }

            //sticker width is the screen width divided by (maxScale + 1)
            Point size= new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // The divisor is maxScale cast to int plus 1, so a fractional part is dropped. If
            // maxScale were 3, a 1080 px screen gives 1080 / 4 = 270 px.
            int width = size.x / ((int) FloatingView.maxScale + 1);
            // The height is derived from this width by Utils.getHeightByWidth for the same path
            // and type.
            int height = Utils.getHeightByWidth(this, imagePath, imagePathType, width);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(width, height);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(rllp);
        }

        CollageFloatingViewInfo floatingViewInfo = new CollageFloatingViewInfo();

        // Every new sticker gets an info entry built from the finished view.
        if (mFloatingViewInfoList != null) {
            floatingViewInfo = FloatingViewUtils.saveStickerInfo(floatingView);
            mFloatingViewInfoList.add(floatingViewInfo);
        }

        return floatingView;
    }

    @Override
    public FloatingView newStickerByInfo(CollageFloatingViewInfo floatingViewInfo) throws IOException {
        // This restores the sticker at its saved size (scale 1).
        return newStickerByInfo(floatingViewInfo, 1.0f);
    }

    public FloatingView newStickerByInfo(CollageFloatingViewInfo floatingViewInfo, float scale)
            throws IOException {
        //create floatingview object
        FloatingView floatingView = new FloatingView(this, 66,
                floatingViewInfo.getIsMovable(), floatingViewInfo.getIsEditable());
        floatingView.setId(floatingViewInfo.getId());
        //set layout parameters
        FrameLayout.LayoutParams floatingViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        floatingView.setLayoutParams(floatingViewParams);

        FloatingImageView imageView = floatingView.getImageView();
        if (imageView != null) {
            if(floatingViewInfo != null) {
                imageView.setFlipFlag((floatingViewInfo).getIsFlip());
            }
            //sticker width is the screen width divided by (maxScale + 1)
            int width;
            int height;
            // The watermark id takes its size from the saved info and a fixed drawable. All other
            // stickers are sized from the screen width.
            if(256104 == floatingViewInfo.getId()) {
                width = floatingViewInfo.getWidth();
                height = floatingViewInfo.getHeight();
                imageView.setImageResource(R.drawable.asus);
            } else {
                Point size= new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                width = size.x / ((int) FloatingView.maxScale + 1);
                height = Utils.getHeightByWidth(this, floatingViewInfo.getImagePath(),
                        floatingViewInfo.getImagePathType(), width);

                switch (floatingViewInfo.getImagePathType()) {
                    case 1:
                        imageView.setImageAssetPath(floatingViewInfo.getImagePath());
                        break;
                    case 2:
                    case 3:
                        imageView.setImageDownloadPath(floatingViewInfo.getImagePath());
                        break;
                }
            }
            // rllp is the same object handed to setLayoutParams, so the size changes below still
            // apply to the image view.
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(width, height);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(rllp);

            // Default infos use their stored size times scale, rounded. Others scale the
            // screen-derived size, and the int assignment truncates: 270 * 0.75 = 202.5 becomes
            // 202.
            if(floatingViewInfo.isDefault()){
                rllp.width = Math.round(floatingViewInfo.getWidth() * scale);
                rllp.height = Math.round(floatingViewInfo.getHeight() * scale);
            } else if(scale != 1.0f) {
                rllp.width *= scale;
                rllp.height *= scale;
            }

            imageView.setAlpha(1.0f);
        }

        // Unlike text, sticker infos are added even when marked as reflections; contains() only
        // skips an entry already present.
        if (mFloatingViewInfoList != null && !mFloatingViewInfoList.contains(floatingViewInfo)) {
            mFloatingViewInfoList.add(floatingViewInfo);
        }

        moveScaleRotate(floatingView, floatingViewInfo, scale);

        return floatingView;
    }


    /**
     * Sets the selection of the menu buttons.
     *
     * @param templateState The boolean to indicate the template button state.
     * @param textState The boolean to indicate the text button state.
     * @param stickerState The boolean to indicate the sticker button state.
     */
    protected void setSelectButton(boolean templateState, boolean textState, boolean stickerState) {
        ((ImageButton) findViewById(R.id.switch_wardrobe)).setSelected(templateState);
        ((ImageButton) findViewById(R.id.text_tool)).setSelected(textState);
        ((ImageButton) findViewById(R.id.switch_makeup)).setSelected(stickerState);
    }

    /**
     * Sets the state of the layouts (templates, text, sticker)
     *
     * @param templatesState visibility of the templates layout
     * @param textState visibility of the text layout
     * @param stickerState visibility of the sticker layouts
     */
    protected void setLayoutState(int templatesState, int textState, int stickerState) {
        // The values must be View visibility constants such as VISIBLE or GONE.
        mTemplateLayout.setVisibility(templatesState);
        mTextLayout.setVisibility(textState);
        mStickerLayout.setVisibility(stickerState);
        // The sticker tab strip always shares the sticker panel's visibility.
        mStickerTabLayout.setVisibility(stickerState);

        //used to set the state of the delete items button
        if (mStickerAdapter != null) {
            // Only GONE, not INVISIBLE, turns off the sticker delete mode and refreshes the
            // adapter.
            if (stickerState == View.GONE) {
                mStickerAdapter.showDelete(false);
                mStickerAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setCurrentScrollPosition(final TemplatesContainerLayout currentLayout,
            final HorizontalScrollView horizontalScrollView) {

        final int WAIT_DELAY = 150;
        final int OFFSET_DELAY = 50;
        final int templateWidthHalf = getResources().getDimensionPixelSize(R.dimen.template_item_width) / 2;

        // The first attempt runs 150 ms after the call. If the scroll view is null or already at
        // x, it posts itself again every 50 ms. Any exception ends the attempt with no retry.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mDisplayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
                int x = 0;
                if (currentLayout instanceof FloatingColorTemplatesContainerLayout) {
                    x = ((FloatingColorTemplatesContainerLayout)currentLayout).getChildPositionX();
                } else {
                    if (currentLayout != null) {
                        x = currentLayout.getChildPositionX();
                    }
                }
                // Subtracting half the screen and adding half an item width lines the item's
                // centre up with the screen centre. A child at 900, a 1080 px screen and a 200 px
                // item give 900 - 540 + 100 = 460.
                x = x - (mDisplayMetrics.widthPixels / 2) + templateWidthHalf;

                try {
                    if (null != horizontalScrollView && horizontalScrollView.getScrollX() != x) {
                        horizontalScrollView.scrollTo(x, 0);
                    } else {
                        new Handler().postDelayed(this, OFFSET_DELAY);
                    }
                } catch (Exception ex) { }
            }
        }, WAIT_DELAY);
    }

    public void setCurrentStickerTabScrollPosition(final StickerTabContainerLayout currentLayout,
            final HorizontalScrollView horizontalScrollView) {

        final int WAIT_DELAY = 150;
        final int OFFSET_DELAY = 50;
        final int templateWidthHalf = getResources().getDimensionPixelSize(R.dimen.template_item_width) / 2;

        // This uses the same centring and retry rule as setCurrentScrollPosition, for the sticker
        // tab strip.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mDisplayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
                int x = currentLayout.getChildPositionX();
                // For example, 900 - 540 + 100 = 460 puts a 200 px tab at child x 900 in the
                // centre of a 1080 px screen.
                x = x - (mDisplayMetrics.widthPixels / 2) + templateWidthHalf;

                try {
                    if (null != horizontalScrollView && horizontalScrollView.getScrollX() != x) {
                        horizontalScrollView.scrollTo(x, 0);
                    } else {
                        new Handler().postDelayed(this, OFFSET_DELAY);
                    }
                } catch (Exception ex) { }
            }
        }, WAIT_DELAY);
    }

    // Applies the chosen text, background or shadow color to the selected floating view
    private void setClickedTextEffect(int type, int textColorIndex) {
        FloatingView floatingView = getCurrentSelectedFloatingView();

        if (floatingView != null) {
            // Types other than 3, 4 and 5 do nothing.
            switch (type) {
                case 3:
                    setCurrentTextColorIndex(textColorIndex);
                    setTextColor(floatingView, textColorIndex);
                    break;
                case 4:
                    setCurrentTextBackgroundColorIndex(textColorIndex);
                    setTextBackgroundColor(floatingView, textColorIndex, 1);
                    // Only the background change is written back into the info list here, at the
                    // entry whose id matches the view. Its scale is fixed at 1.
                    FloatingViewUtils.saveTextInfo(floatingView, getFloatingViewInfoList(),
                            getFloatingViewInfoListIndexById(floatingView.getId()));
                    setNobackgroundButtonState(false);
                    break;
                case 5:
                    setCurrentTextShadowColorIndex(textColorIndex);
                    setTextShadowColor(floatingView, textColorIndex);
                    break;
            }
        }
    }

}

/*
 * Keeps the collage's floating text, sticker and photo views in step with the editing controls and
 * with the activity's list of CollageFloatingViewInfo records. Instance methods work through the
 * activity: they set or toggle selection, bring a view to the front while moving its record to the
 * end of the list, and copy the selected text view's font, colors, shadow, alignment and alphas
 * into the style panel. Static methods build new records or overwrite listed ones, either from a
 * live view or from template JSON, where a scaled rect becomes a width, a height and a center
 * offset from a pivot point. Text records from JSON take ids from a shared AtomicInteger and carry
 * reflection records with the next ids. getWidth and getHeight measure text with a throwaway
 * TextView, and showFloatingViewInfoLog dumps the records into a dialog.
 */
package com.teltario.collage.floatingview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.template.TemplateJSONObject;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class FloatingViewUtils {
	/**
	 * Activity that supplies the record list, the floating root layout and every style control;
	 * clearAllSelected returns false when it is null, while the other instance methods call it
	 * directly.
	 */
	AbstractCollageActivity mActivity;
	public FloatingViewUtils(AbstractCollageActivity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Looks up the view for each record by id under the root and deselects any that is selected,
	 * hiding the text style panel each time; returns true when at least one view was deselected,
	 * false for a null activity, a null or empty list or a missing root.
	 */
	public boolean clearAllSelected()
	{
		boolean bReturn = false;
		
		if(null == mActivity)
		{
			return bReturn;
		}
		
		ArrayList<CollageFloatingViewInfo> list = mActivity.getFloatingViewInfoList();
		FrameLayout root = mActivity.getFloatingViewRootLayout();
    	
    	if(null != list && !list.isEmpty() && null != root)
    	{
    		// Every record is checked instead of stopping at the first hit, so several selected
    		// views are all cleared in one call.
    		for(int i = 0 ; i < list.size() ; i++)
        	{
    			View view = root.findViewById(list.get(i).getId());
    			if(null != view && view.isSelected())
    			{
    				view.setSelected(false);
                    bReturn = true;
                    mActivity.switchTextStyleLayout(false);
    			}
        	}
    	}
    	
    	return bReturn;
	}
	
	/**
	 * A null isSelected means toggle: the target is brought to the front and flips its selection,
	 * while a non-null value only sets the state and leaves the stacking order alone. Afterwards a
	 * text target pushes its style into the panel.
	 */
	public void setFloatingViewSelect(int id, Boolean isSelected)
	{
	    ArrayList<CollageFloatingViewInfo> list = mActivity.getFloatingViewInfoList();
        FrameLayout root = mActivity.getFloatingViewRootLayout();
        
        if (null != list && !list.isEmpty() && null != root) 
        {
            View view = null;
            CollageFloatingViewInfo selectFloatingView = null;
            // Every view other than the target is deselected in this pass, so at most the target
            // can stay selected when the method ends.
            for (int i = 0; i < list.size(); i++) {
                CollageFloatingViewInfo fvi = list.get(i);
                if (null != fvi && fvi.getId() == id) {
                    selectFloatingView = fvi;
                    view = root.findViewById(id);
                } else {
                    View v = root.findViewById(list.get(i).getId());
                    if (null != v) {
                        v.setSelected(false);
                    }
                }
            }

            CollageFloatingViewInfo fvi = null;
            if (null != view) {
                // With an explicit state fvi stays null, so neither the child order nor the list
                // order changes.
                if (null != isSelected) {
                    view.setSelected(isSelected);
                } else if (view.isSelected()) {
                    fvi = reAddViewToTop(id, root, list, false);
                } else {
                    fvi = reAddViewToTop(id, root, list, true);
                }
            }

            // instanceof is false for a null view, so an id with no matching view skips all the
            // style syncing below.
            if (view instanceof FloatingView) {
                FloatingView floatingView = (FloatingView) view;
                // text floating view
                if (floatingView.getType() == FloatingView.TYPE_TEXT) {
                    setCurrentTypeface(root, id);
                    setCurrentTextColor(root, id);
                    setCurrentShadow(root, id);
                    setCurrentAlign(root, id);
                    setCurrentTextBackgroundColor(root, id);
                    setCurrentAlpha(root, id);
                    // The text style panel is shown only while this text view is selected, and
                    // hidden when the toggle has just deselected it.
                    if(floatingView.isSelected()) {
                        mActivity.switchTextStyleLayout(true);
                    } else {
                        mActivity.switchTextStyleLayout(false);
                    }
                    // A template text, on its first selection, opens the text editor once; setting
                    // isTextEdited afterwards stops later selections from opening it again.
                    if (selectFloatingView != null && selectFloatingView.isDefault() && floatingView.isSelected() && !selectFloatingView.isTextEdited) {
                        floatingView.editTextIntent(list, id);
                        selectFloatingView.isTextEdited = true;
                    }
                } else {
                    mActivity.switchTextStyleLayout(false);
                }
            }
            // The record is moved to the end of the list to mirror the view now being the root's
            // last child, for example [A, B, C] with A brought up becomes [B, C, A].
            if (fvi != null) {
                list.remove(fvi);
                list.add(fvi);
            }
        }
	}
	
	/**
	 * Removes and re-adds the view so it becomes the root's last child and is drawn above the
	 * others, then returns the record whose id matches, or null for id -1, a null root, an empty
	 * list, a missing view or no matching record. A null isSelected keeps the current selection.
	 */
	public CollageFloatingViewInfo reAddViewToTop(int id, FrameLayout root, ArrayList<CollageFloatingViewInfo> list, Boolean isSelected)
    {
        if(-1 != id && null != root && null != list && !list.isEmpty() )
        {
                View v = root.findViewById(id);
                if(null != v)
                {
                    for(int i = 0 ; i < list.size() ; i++)
                    {
                        CollageFloatingViewInfo fvi = list.get(i);
                        if(null != fvi && fvi.getId() == id)                                                                  
                        {
                            // findViewById also finds nested descendants; only a direct child is
                            // moved, but the matching record is still returned when the view is
                            // nested.
                            if(-1 != root.indexOfChild(v))
                            {
                                root.removeView(v);
                                root.addView(v);
                                if(null != isSelected)
                                {
                                    v.setSelected(isSelected);
                                }
                                
                            }
                            return fvi;
                        }
                    }
                }            
        }
        
        return null;
    }
	
	/**
	 * Searches the font adapter for the view's typeface name, compared without case, and selects
	 * that cell in both the grid and the adapter; a null or empty name or no match leaves the grid
	 * as it was. The id must name a FloatingView or the cast throws.
	 */
	private void setCurrentTypeface(ViewGroup root, int id)
    {
        if (null == root || -1 == id)
        {
            return;
        }
        
        FloatingView floatingView = (FloatingView) root.findViewById(id);
        if (null == floatingView) {
            return;
        } else {
            TextView txt = floatingView.getTextView();
            if (null == txt) {
                return;
            }
        }

        FontAdapter adapter = mActivity.getFontAdapter();
        GridView listView = mActivity.getFontListView();
        String fontName = floatingView.getTypefaceName();
        if (null == fontName || fontName.isEmpty()) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            String str = adapter.getTypefaceName(i);
            // The first matching entry wins and the loop stops there.
            if (fontName.equalsIgnoreCase(str)) {
                listView.setSelection(i);
                adapter.setCurrentSelect(i);
                adapter.notifyDataSetInvalidated();
                break;
            }
        }
    }
    
    
    
    /**
     * Reads the text's current color and makes the color template container hold it, then marks
     * its index current, scrolls to it and redraws. The color button takes the color even when no
     * container is returned.
     */
    public void setCurrentTextColor(ViewGroup root, int id)
    {
        if(null == root || -1 == id)
        {
            return;
        }
        
        FloatingView floatingView = (FloatingView) root.findViewById(id);
        if (null == floatingView) {
            return;
        } else {
            TextView txt = floatingView.getTextView();
            if(null == txt)
            {
                return;
            }
        }
        
        int c = floatingView.getTextView().getCurrentTextColor();        
        FloatingColorTemplatesContainerLayout templates = mActivity.getTextStyleTemplatesContainerLayout(3);
        if(null != templates)
        {
            // A color that is not yet in the palette is appended first, so the following
            // getIndexByColor lookup can find it and return the new entry's index.
            if(!templates.isColorExist(c))
            {
                templates.addColor(c);
            }
            int index = templates.getIndexByColor(c);
            mActivity.setCurrentTextColorIndex(index);
            mActivity.setCurrentScrollPosition(templates);
            templates.updateImages();
        }
        mActivity.getColorBtn().setBackgroundColor(c);

    }
    
    /**
     * Does for the shadow color what setCurrentTextColor does for the text color, then sets the
     * shadow seek bar and the close-shadow button from the text view's shadow info array.
     */
    public void setCurrentShadow(ViewGroup root, int id)
    {
        if (null == root || -1 == id) {
            return;
        }

        FloatingView floatingView = (FloatingView) root.findViewById(id);
        FloatingTextView txt = null;
        if (null == floatingView) {
            return;
        } else {
            txt = floatingView.getTextView();
            if (null == txt) {
                return;
            }
        }
        
        int c = floatingView.getTextView().getShadowColor();
        FloatingColorTemplatesContainerLayout templates = mActivity.getTextStyleTemplatesContainerLayout(5);
        if(null != templates)
        {
            if(!templates.isColorExist(c))
            {
                templates.addColor(c);
            }
            int index = templates.getIndexByColor(c);
            mActivity.setCurrentTextShadowColorIndex(index);
            mActivity.setCurrentScrollPosition(templates);
            templates.updateImages();
        }
        
        float [] shadowInfo = txt.getShadowInfo();
        if (shadowInfo != null) {
       
            SeekBar seekBar = mActivity.getShadowSeekBar();
            if (seekBar != null) {
                // The second shadow entry is offset by 10 and truncated toward zero, for example
                // -10 gives progress 0, 0 gives 10 and 2.7 gives 12.
                seekBar.setProgress((int)(shadowInfo[1] + 10));
            }
            
            // An exact zero in the first shadow entry marks the close-shadow button selected; any
            // other value clears it.
            if (shadowInfo[0] == 0.0f) {
                mActivity.getCloseShadowButton().setSelected(true);
            }else{
                mActivity.getCloseShadowButton().setSelected(false);
            }
            // Called only after the button's selection is set, so the refresh sees the new state.
            mActivity.updateCloseShdowButtonState();
        
        }
        
    }
    
    // Text align
    private void setCurrentAlign(ViewGroup root, int id) {
        if (null == root || -1 == id) {
            return;
        }

        FloatingView floatingView = (FloatingView) root.findViewById(id);
        FloatingTextView txt = null;
        if (null == floatingView) {
            return;
        } else {
            txt = floatingView.getTextView();
            if (null == txt) {
                return;
            }
        }
        
        // Only these three gravity values light an align button; Gravity.CENTER is both centers
        // combined, and any other gravity, such as TOP|LEFT, leaves the buttons as they were.
        switch(txt.getGravity())
        {
            case Gravity.LEFT|Gravity.CENTER_VERTICAL:
                mActivity.setAlignBtnState(true,false,false);
                break;
            case Gravity.CENTER:
                mActivity.setAlignBtnState(false,true,false);
                break;
            case Gravity.RIGHT|Gravity.CENTER_VERTICAL:
                mActivity.setAlignBtnState(false,false,true);
                break;
        }
    }
    
    /**
     * Unlike text and shadow color, the background color index comes from the stored record rather
     * than the view, and nothing is added to the template palette.
     */
    public void setCurrentTextBackgroundColor(ViewGroup root, int id)
    {
        if(null == root || -1 == id)
        {
            return;
        }
        
        FloatingView floatingView = (FloatingView) root.findViewById(id);        
        if (null == floatingView) {            
            return;
        } 

        // The view was found by id, so its own id equals id and finds the same record.
        CollageFloatingViewInfo fvi = mActivity.getFloatingViewInfoById(floatingView.getId());
        if(null == fvi)
        {
            return;
        }            
            
        int index = fvi.getTextBackgroundColorIndex();        
        FloatingColorTemplatesContainerLayout templates = mActivity.getTextStyleTemplatesContainerLayout(4);
        if(null != templates)
        {
            mActivity.setCurrentTextBackgroundColorIndex(index);
            mActivity.setCurrentScrollPosition(templates);
            templates.updateImages();
        }
    }
    
    /**
     * Copies the view's three alpha values into the three alpha seek bars: the first and third are
     * scaled by 100 and the second is used as it is, so the defaults {1, 255, 1} give progress
     * 100, 255 and 100. Both arrays must hold at least three entries.
     */
    public void setCurrentAlpha(ViewGroup root, int id)
    {
        if(null == root || -1 == id)
        {
            return;
        }
        
        FloatingView view = (FloatingView) root.findViewById(id); 
        if(null == view)
        {
            return;
        }
        
        float [] alphas = view.getAlphas();
        SeekBar [] bars = mActivity.getAlphaSeekBar();
        if(null == bars || null == alphas)
        {
            return;
        }
        
        TextView txtView = view.getTextView();
        // Only a view with a text view updates the first bar.
        if(null != txtView)
        {
            if(null != bars[0])
            {
                bars[0].setProgress((int)(alphas[0]*100));
            }
        }
        
        RelativeLayout backgroundView = view.getBackgroundView();
        if(null != backgroundView)
        {
            Drawable d = backgroundView.getBackground();
            if(null != d)
            {
                // The second bar changes only when the background view has a drawable.
                if(null != bars[1])
                {
                    bars[1].setProgress((int)alphas[1]);
                }
            }
            
            if(null != bars[2])
            {
                bars[2].setProgress((int)(alphas[2]*100));
            }
        }
    }
    
    /**
     * Returns color unchanged and touches no state.
     */
    public int setTextStrokeColor(int color) {
        return color;
    }
    
    private void setCurrentBackground(ViewGroup root, int id)
    {
        if(null == root || -1 == id)
        {
            return;
        }
        
        FloatingView floatingView = (FloatingView) root.findViewById(id);
        if (null == floatingView) {
            return;
        } else {
            floatingView.getBackgroundView();
        }      
    }
    
    

    
    /**
     * Builds a new text record from a live view, or returns null when the view has no text view.
     * Rotation, scale and position come from the inner text view, where getX and getY include its
     * layout position, and the spacing, stroke and flag values are fixed defaults rather than read
     * from the view.
     */
    public static CollageFloatingViewInfo saveTextInfo(FloatingView floatingView)
    {
    	CollageFloatingViewInfo ret = null;
        boolean isItalic = false;
        boolean isBold = false;
        
    	FloatingTextView txt = floatingView.getTextView();
    	if(null != txt)
    	{
    		// A null typeface leaves both italic and bold false.
    		Typeface tf = txt.getTypeface();
    		if(null != tf)
    		{
    			isItalic = tf.isItalic();
    			isBold = tf.isBold();
    		}

            ret =    saveTextInfo(floatingView.getId(),
                    txt.getText().toString(),
                    txt.getCurrentTextColor(),
                    txt.getTypeface(),
                    floatingView.getTypefaceName(), 
                    txt.getTextSize(),
                    isItalic,
                    isBold,
                    txt.getGravity(),

                    txt.getRotation(), 
                    txt.getScaleX(), 
                    txt.getScaleY(),
                    txt.getX(), txt.getY(),
                    txt.getWidth(), txt.getHeight(),
                    /*isDefault*/false,
                    /*isMovable*/true,
                    /*isEditable*/true,
                    /*lineSpacingExtra*/0F,
                    /*lineSpacingMultiplier*/1F,
                    /*strokeWidth*/4F,
                    /*strokeColor*/Color.BLACK,
                    floatingView.getAlphas(),
                    floatingView.getTextBackgroundColorIndex(),
                    txt.getShadowInfo());
    	}
        
        return ret;
    }
    
    /**
     * Overwrites the listed record in place from the live view, taking rotation, scale and dx and
     * dy from the outer view's transform. A null view or list or index -1 is ignored; any other
     * index must be in range or get throws. The text view's typeface must be non-null, since its
     * style flags are read directly.
     */
    public static void saveTextInfo(FloatingView floatingView, ArrayList<CollageFloatingViewInfo> floatingViewInfoList, int index)
    {
    	
        if(null == floatingView || null == floatingViewInfoList || -1 == index)
        {
            return;
        }
        
        FloatingTextView txt = floatingView.getTextView();
        if(null == txt)
        {
            return;
        }
        
        CollageFloatingViewInfo info = floatingViewInfoList.get(index);
        if (null != info) 
        {
            info.setType(FloatingView.TYPE_TEXT);            
            info.setId(floatingView.getId());            
            info.setContent(txt.getText().toString());
            info.setTextColor(txt.getCurrentTextColor());
            info.setTextStrokeColor(txt.getStrokeColor());
            info.setFont(txt.getTypeface());
            info.setFontName(floatingView.getTypefaceName());
            info.setTextSize(txt.getTextSize());
            info.setTextItalic(txt.getTypeface().isItalic());
            info.setTextBold(txt.getTypeface().isBold());
            info.setTextGravity(txt.getGravity());
            
            info.setRotate(floatingView.getRotation());
            info.setScaleX(floatingView.getScaleX());
            info.setScaleY(floatingView.getScaleY());
            info.setDx(floatingView.getTranslationX());
            info.setDy(floatingView.getTranslationY());
            info.setWidth(floatingView.getWidth());
            info.setHeight(floatingView.getHeight());
            
            float [] alphaValues = {txt.getAlpha(), null != floatingView.getBackgroundView().getBackground() ? floatingView.getBackgroundView().getBackground().getAlpha() : 255, floatingView.getBackgroundView().getAlpha()};
            
            // The record takes the view's own alpha array rather than one read from the child
            // views.
            info.setAlphas(floatingView.getAlphas());
            
			info.setTextBackgroundColorIndex ( floatingView.getTextBackgroundColorIndex ( ) );
            
            info.setShadowInfo(txt.getShadowInfo());

            // Reflections copy the text, font, size, style, gravity and alphas, while their color,
            // rotation, offsets and ids stay as they were. Their font name is looked up from the
            // typeface through the shared FontAdapter, not taken from the view.
            CollageFloatingViewInfo[] reflectionInfos = info.getReflections();
            if (reflectionInfos != null) {
                for (CollageFloatingViewInfo fvi : reflectionInfos) {
                    fvi.setContent(txt.getText().toString());
                    fvi.setFont(txt.getTypeface());
                    fvi.setFontName(FontAdapter.getInstance().getTypefaceName(txt.getTypeface()));
                    fvi.setTextSize(txt.getTextSize());
                    fvi.setTextItalic(txt.getTypeface().isItalic());
                    fvi.setTextBold(txt.getTypeface().isBold());
                    fvi.setTextGravity(txt.getGravity());

                    fvi.setAlphas(floatingView.getAlphas());
                }
            }            
        }
    }
    
    /**
     * Offset of the horizontal center from the pivot, for example left 100, right 300 and pivot
     * 360 give center 200 and dx -160; the halving truncates toward zero.
     */
    private static int adjustDx ( int left , int right , int pivotX )
    {
    	int centerX = ( left + right ) / 2;
    	int newDx = centerX - pivotX;
    	return newDx;
    }
    
    /**
     * With a line spacing multiplier of exactly 1, dy is the vertical center minus the pivot, for
     * example top 50, bottom 150 and pivot 640 give -540. Otherwise the text is measured and its
     * half height is placed below top, ignoring bottom, so a measured height of 90 gives 45 + 50 -
     * 640 = -545.
     */
    private static int adjustDy ( 
    		float textLineSpacingMultiplier , 
    		int top , 
    		int bottom , 
    		int pivotY , 
    		Context context , 
    		String text , 
    		float textSize , 
    		Typeface font , 
    		boolean textItalic , 
    		boolean textBold , 
    		float textLineSpacingExtra )
    {
        int newDy = 0;
        
        // Any multiplier other than exactly 1, such as 1.2, takes the measured path.
        if ( textLineSpacingMultiplier != 1.0 )
        {
        	int maxHeight = getHeight ( context , text , textSize , font , 0 , textItalic , textBold , textLineSpacingExtra , textLineSpacingMultiplier );
        	newDy = ( maxHeight / 2 ) + top - pivotY;
        }
        else
        {
        	int centerY = ( top + bottom ) / 2;
        	newDy = centerY - pivotY;
        }
        
        return newDy;
    }


    /**
     * Builds a text record from template JSON, or returns null for null JSON without using an id.
     * The rect, text size, line spacing extra and stroke width are scaled; the font comes from the
     * shared FontAdapter, falling back to a lookup by name. dx and dy center the text on the
     * pivot, and the record's reflections are built and attached before it is returned.
     */
    public static CollageFloatingViewInfo saveTextInfo ( Context context , AtomicInteger nextValue , TemplateJSONObject.StickerOrTextJSONObject jsonInfo , float scale , int pivotX , int pivotY ) throws JSONException {
        float rotation = 0;
    	CollageFloatingViewInfo ret = null;
        float scaleX = 1;
        float scaleY = 1;
        int textColor = Color.BLACK;
        int textGravity = Gravity.CENTER;
        boolean isDefault = true;
        boolean isMovable = true;
        boolean isEditable = true;
        // A fresh array on each call, holding the same defaults setCurrentAlpha turns into 100,
        // 255 and 100.
        float[] alphas = {1, 255, 1};
        float textLineSpacingExtra = 0.0f;
        float textLineSpacingMultiplier = 1.0f;
        float textStrokeWidth = 4f;
        float textSize = 24f;
        float dx = 0;
        float dy = 0;
        int width = 0;
        int height = 0;
        boolean textItalic = false;
        boolean textBold = false;
        int textStrokeColor = Color.BLACK;
        String content = "";
        String fontName = "";
        Typeface font = null;
        float[] shadowInfo = {0.0f, 0.0f, 0.0f, Color.BLACK};
        
        if (jsonInfo != null) {
        	TemplateJSONObject.FrameJSONObject f = jsonInfo.getRect ( scale );
        	int left   = f.getLeft   ( );
        	int top    = f.getTop    ( );
        	int right  = f.getRight  ( );
        	int bottom = f.getBottom ( );
        	width  = right  - left;
        	height = bottom - top;
        	rotation = jsonInfo.getRotation ( );

            fontName = jsonInfo.getFontName();
            FontAdapter fontAdapter = FontAdapter.getInstance();
            // A null adapter or an unknown name falls through to the Utils lookup by font name.
            if (fontAdapter != null) {
                font = fontAdapter.getTypeface(fontName);
            }
            if (font == null) {
                font = Utils.getTypefaceByFontName(context, fontName);
            }

        	content                  = jsonInfo.getText           ( );
            textColor                = jsonInfo.getTextColor      ( );
        	textSize                 = jsonInfo.getTextSize       ( scale );            
            textItalic               = jsonInfo.isTextItalic      ( );
            textBold                 = jsonInfo.isTextBold        ( );
            textGravity              = jsonInfo.getTextGravity    ( );
            isDefault                = true;
            isMovable                = jsonInfo.isMovable         ( );
            isEditable               = jsonInfo.isEditable        ( );
            textLineSpacingExtra     = jsonInfo.getLineSpacingExtra ( scale );
            textStrokeWidth          = jsonInfo.getStrokeWidth    ( scale );
            textStrokeColor          = jsonInfo.getStrokeColor    ( );
            
            textLineSpacingMultiplier = jsonInfo.getLineSpacingMultiplier ( );
            
            dx = adjustDx ( left , right , pivotX );
            dy = adjustDy ( textLineSpacingMultiplier , top , bottom , pivotY , context , content , textSize , font , textItalic , textBold , textLineSpacingExtra );
            
            // The id is taken only after every JSON read above has succeeded, so a JSONException
            // thrown there leaves nextValue unchanged; reflections then take the ids that follow.
            int newId = nextValue.getAndIncrement ( );
            ret = saveTextInfo ( newId , content , textColor , font , fontName , textSize , textItalic , textBold , textGravity , rotation , scaleX , scaleY , dx , dy , width , height , isDefault , isMovable , isEditable , textLineSpacingExtra , textLineSpacingMultiplier , textStrokeWidth , textStrokeColor , alphas , 0 , shadowInfo );
            CollageFloatingViewInfo cfvi = saveReflectionsInfo ( ret , jsonInfo.getReflections ( scale ) , context , nextValue , pivotX , pivotY );
        	return cfvi;
        }
        return ret;
    }

    
    /**
     * Gives each reflection its own text record that copies the parent's text and style but uses
     * the reflection's color and rotation and the center of the reflection's own rect as offsets
     * from the pivot. Each is marked default, not movable, not editable and a reflection, and the
     * array is set on info. A null or empty array returns info unchanged and uses no ids.
     */
    public static CollageFloatingViewInfo saveReflectionsInfo ( CollageFloatingViewInfo info , TemplateJSONObject.StickerOrTextJSONObject.Reflection[] reflections , Context context , AtomicInteger nextValue , int pivotX , int pivotY ) throws JSONException {
        if (reflections == null) return info;
        int reflectionsLength = reflections.length;
        if (reflectionsLength > 0) 
        {
            CollageFloatingViewInfo[] reflectionsInfo = new CollageFloatingViewInfo[reflectionsLength];
            
            int top;
            int left;
            int bottom;
            int right;
            int dx;
            int dy;
            
            for (int i = 0; i < reflectionsLength; i++) 
            {
            	// The reflection rect is read without the scale factor that the parent's rect and
            	// text size were read with.
            	TemplateJSONObject.FrameJSONObject f = reflections[i].getRect ( );
            	left   = f.getLeft   ( );
            	top    = f.getTop    ( );
            	right  = f.getRight  ( );
            	bottom = f.getBottom ( );
            	
                dx = adjustDx ( left , right , pivotX );
                // The vertical offset reuses the parent's text metrics, since every reflection
                // shows the same text.
                dy = adjustDy ( info.getTextLineSpacingMultiplier ( ) , top , bottom , pivotY , context , info.getContent ( ) , info.getTextSize ( ) , info.getFont ( ) , info.getTextItalic ( ) , info.getTextBold ( ) , info.getTextLineSpacingExtra ( ) );
                
                int rflctnColor = reflections[i].getTextColor();
                
                float rflctnRotation = reflections[i].getRotation();
                            
                // Ids are taken in array order, so a parent with id 7 and two reflections gives
                // them 8 and 9 when nothing else uses the counter; width and height are the
                // parent's.
                reflectionsInfo[i] = saveTextInfo ( nextValue.getAndIncrement() , info.getContent() , rflctnColor , info.getFont() , info.getFontName() , info.getTextSize() , 
                                info.getTextItalic() , info.getTextBold() , info.getTextGravity() , rflctnRotation , info.getScaleX() , info.getScaleY() ,
                                dx , dy , info.getWidth() , info.getHeight() , true , false , false ,
                                info.getTextLineSpacingExtra() , info.getTextLineSpacingMultiplier() , 
                                info.getTextStrokeWidth() , info.getTextStrokeColor() , info.getAlphas() , 0 , info.getShadowInfo() );  
                
                // The reflection flag is set here because the factory has no parameter for it.
                reflectionsInfo[i].setIsReflection(true);

            }
            
            // Replaces any reflection array the record held before.
            info.setReflections(reflectionsInfo);
        }
        
        return info;
    }

    
    /**
     * Always creates a new text record; every text field is taken from the arguments.
     */
    public static CollageFloatingViewInfo saveTextInfo (
    		int id, 
    		String content, 
    		int textColor, 
    		Typeface font, 
    		String fontName, 
    		float textSize, 
    		boolean italic, 
    		boolean bold,
            int gravity, 
            float rotate, 
            float scaleX, 
            float scaleY, 
            float dx, 
            float dy,
            int width, 
            int height, 
            boolean isDefault,
            boolean isMovable,
            boolean isEditable,
            float textLineSpacingExtra,
            float textLineSpacingMultiplier,
            float textStrokeWidth,
            int textStrokeColor,
            float[] alphas,
            int textBackgroundColorIndex,
            float[] shadowInfo )
    {
        CollageFloatingViewInfo info = new CollageFloatingViewInfo();
        
        // The record is always new, so the caller must insert it into any list itself.
        info.setType(FloatingView.TYPE_TEXT);
        info.setId(id);
        info.setContent(content);
        info.setTextColor(textColor);
        info.setFont(font);
        info.setFontName(fontName);
        info.setTextSize(textSize);
        info.setTextItalic(italic);
        info.setTextBold(bold);
        info.setTextGravity(gravity);
        
        info.setRotate(rotate);
        info.setScaleX(scaleX);
        info.setScaleY(scaleY);
        
        info.setDx(dx);
        info.setDy(dy);
        info.setWidth(width);
        info.setHeight(height);
        
        info.setDefault(isDefault);
        info.setIsMovable(isMovable);
        info.setIsEditable(isEditable);
        info.setTextLineSpacingExtra(textLineSpacingExtra);
        info.setTextLineSpacingMultiplier(textLineSpacingMultiplier);
        info.setTextStrokeWidth(textStrokeWidth);
        info.setTextStrokeColor(textStrokeColor);
        info.setAlphas(alphas);
    	info.setTextBackgroundColorIndex ( textBackgroundColorIndex );
        info.setShadowInfo(shadowInfo);
        
        return info;
    }
    
    
    /**
     * Builds a new sticker record from a live view, or returns null when the view has no image
     * view; position comes from the image view's getX and getY, and the record is marked not
     * default, movable and editable.
     */
    public static CollageFloatingViewInfo saveStickerInfo(FloatingView floatingView)
    {
    	CollageFloatingViewInfo ret = null;
    	
    	FloatingImageView img = floatingView.getImageView();
    	if(null != img)
    	{
    		ret =  saveStickerInfo(floatingView.getId(),
    				img.getImageResource(),
    				img.getImagePath(), 
    				img.getImagePathType(), 
    				img.getRotation(), 
    				img.getScaleX(), 
    				img.getScaleY(),
    				img.getX(), 
    				img.getY(),
                    img.getWidth(), 
                    img.getHeight(),
                    /*isDefault*/false,
                    /*isMovable*/true,
                    /*isEditable*/true,
                    img.getAlpha());
    	}
    	
    	return ret;
    }
    
	/**
	 * Overwrites the record at index in place with TYPE_STICKER, the value every saveStickerInfo form
	 * writes, and takes dx and dy from the view's translation. An empty list or index -1 is
	 * ignored.
	 */
	public static void saveStickerInfo(FloatingView floatingView, ArrayList<CollageFloatingViewInfo> floatingViewInfoList, int index) 
	{
        // floatingView itself is not checked, and an index outside the list makes get throw.
        if (null == floatingViewInfoList || floatingViewInfoList.isEmpty() || -1 == index) 
        {
            return;
        }

        FloatingImageView img = floatingView.getImageView();
        if (null == img) 
        {
            return;
        }

        CollageFloatingViewInfo info = floatingViewInfoList.get(index);
        if (null != info) 
        {
            info.setType(FloatingView.TYPE_STICKER);
            info.setId(floatingView.getId());
            info.setImageResId(img.getImageResource());
            info.setImagePath(img.getImagePath());
            info.setImagePathType(img.getImagePathType());

            info.setRotate(floatingView.getRotation());
            info.setScaleX(floatingView.getScaleX());
            info.setScaleY(floatingView.getScaleY());
            info.setDx(floatingView.getTranslationX());
            info.setDy(floatingView.getTranslationY());
            info.setWidth(floatingView.getWidth());
            info.setHeight(floatingView.getHeight()); 
            
            // The alpha is stored as 1 rather than read from the view.
            info.setAlpha(1);
        }
    }
    
    
    /**
     * Maps "asset" to PATH_TYPE_ASSET and "download" to PATH_TYPE_DOWNLOAD; any other string,
     * including null, gives PATH_TYPE_INVALID. The literal is the receiver, so null does not throw.
     */
    public static int getPathTypeFromString ( String str ) {
    	// Starts as invalid, so only the two exact strings change the result; matching is
    	// case-sensitive, so "Asset" stays invalid.
    	int ret = FloatingImageView.PATH_TYPE_INVALID;
    	if ( "asset".equals ( str ) ) {
    		ret = FloatingImageView.PATH_TYPE_ASSET;
    	} else if ( "download".equals ( str ) ) {
    		ret = FloatingImageView.PATH_TYPE_DOWNLOAD;
    	}
    	return ret;
    }

    /**
     * Builds a sticker record from template JSON with an id chosen by the caller rather than taken
     * from a counter, no resource id (0) and the JSON path; null JSON returns null. The rect is
     * scaled, and dx and dy are its center relative to the pivot.
     */
    public static CollageFloatingViewInfo saveStickerInfo ( AssetManager assetManager , int id , TemplateJSONObject.StickerOrTextJSONObject jsonInfo , String pathTypeStr , float scale , int pivotX , int pivotY ) throws JSONException {
    	CollageFloatingViewInfo ret = null;
        int imagePathType;
        float scaleX = 1;
        float scaleY = 1;
        float rotate = 0;
        boolean isDefault = true;
        boolean isMovable = true;
        boolean isEditable = true;
        float alpha = 1;
        int resultWidth = 0;
        int resultHeight = 0;
        String path = null;
        imagePathType = getPathTypeFromString ( pathTypeStr );

    	if ( jsonInfo != null ) {
        	TemplateJSONObject.FrameJSONObject f = jsonInfo.getRect ( scale );
        	int left   = f.getLeft   ( );
        	int top    = f.getTop    ( );
        	int right  = f.getRight  ( );
        	int bottom = f.getBottom ( );
        	resultWidth  = right  - left;
        	resultHeight = bottom - top;
        	
        	rotate = jsonInfo.getRotation ( );
        	isDefault = true;
        	isMovable = jsonInfo.isMovable ( );
        	isEditable = jsonInfo.isEditable ( );
        	alpha = 1f;
        	path = jsonInfo.getPath ( );
        	
            
        	// For example left 100, top 40, right 300 and bottom 240 with pivot (360, 640) give dx
        	// -260 + 100 = -160 and dy -600 + 100 = -500.
        	int dx = left - pivotX;
        	int dy = top  - pivotY;
        	
            // The half size truncates, so an odd width of 5 adds 2.
            dx += resultWidth  / 2;
            dy += resultHeight / 2;
    		ret = saveStickerInfo ( id , 0 , path , imagePathType , rotate , scaleX , scaleY , dx , dy , resultWidth , resultHeight , isDefault , isMovable , isEditable , alpha );
    	}
    	

        return ret;
    }
    
    public static CollageFloatingViewInfo saveStickerInfo(
    		int id, 
    		int imageResId, 
    		String imagePath, 
    		int imagePathType, 
    		float rotate, 
    		float scaleX, 
    		float scaleY, 
    		float dx, 
    		float dy,
            int width, 
            int height, 
            boolean isDefault,
            boolean isMovable,
            boolean isEditable,
            float alpha)
    {
        // A new record with the resource id, path and path type stored as given.
        CollageFloatingViewInfo info = new CollageFloatingViewInfo();
        
        info.setType(FloatingView.TYPE_STICKER);
        info.setId(id);
        info.setImageResId(imageResId);
        info.setImagePath(imagePath);
        info.setImagePathType(imagePathType);
        
        info.setRotate(rotate);
        info.setScaleX(scaleX);
        info.setScaleY(scaleY);
        
        info.setDx(dx);
        info.setDy(dy);
        info.setWidth(width);
        info.setHeight(height);
        
        info.setDefault(isDefault);
        info.setIsMovable(isMovable);
        info.setIsEditable(isEditable);
        info.setAlpha(1);
        
        return info;
    }
    
	
    
    /**
     * Shows every record in a cancelable dialog list, with one layout for stickers and one for
     * text, and also writes text records to the debug log; it needs at least one record. A record
     * of any other type leaves its entry in the string array null.
     */
    public static void showFloatingViewInfoLog(ArrayList<CollageFloatingViewInfo> floatingViewInfoList, Activity activity)
	{
        if (null != floatingViewInfoList && floatingViewInfoList.size() >= 1) 
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle("FloatingViewInfo");
            String[] strList = new String[floatingViewInfoList.size()];
            for (int i = 0; i < floatingViewInfoList.size(); i++) 
            {
                if (floatingViewInfoList.get(i).getType() == FloatingView.TYPE_STICKER) 
                {
                    strList[i] = "type = " + floatingViewInfoList.get(i).getType() + "\r\n" + "id = "
                            + floatingViewInfoList.get(i).getId() + "\r\n" + "imageResId = "
                            + floatingViewInfoList.get(i).getImageResId() + "\r\n" + "imagePath = "
                            + floatingViewInfoList.get(i).getImagePath() + "\r\n" + "imagePathType = "
                            + floatingViewInfoList.get(i).getImagePathType() + "\r\n" + "scaleX = "
                            + floatingViewInfoList.get(i).getScaleX() + "\r\n" 
                            + "scaleY = " + floatingViewInfoList.get(i).getScaleY() + "\r\n" 
                            + "dx = " + floatingViewInfoList.get(i).getDx() + "\r\n"
                            + "dy = " + floatingViewInfoList.get(i).getDy() + "\r\n" 
                            + "rotate = " + floatingViewInfoList.get(i).getRotate() + "\r\n" 
                            + "width = " + floatingViewInfoList.get(i).getWidth() + "\r\n" 
                            + "height = " + floatingViewInfoList.get(i).getHeight() + "\r\n" 
                            + "isdefault = " + floatingViewInfoList.get(i).isDefault() + "\r\n"
                            + "ismovable = " + floatingViewInfoList.get(i).getIsMovable();

                }

                if (floatingViewInfoList.get(i).getType() == FloatingView.TYPE_TEXT) 
                {
                    strList[i] = "type = " + floatingViewInfoList.get(i).getType() + "\r\n" + "id = "
                            + floatingViewInfoList.get(i).getId() + "\r\n" + "content = "
                            + floatingViewInfoList.get(i).getContent() + "\r\n" + "textcolor = "
                            + floatingViewInfoList.get(i).getTextColor() + "\r\n"
                            + "textstrokecolor = " + floatingViewInfoList.get(i).getTextStrokeColor() + "\r\n"
                            + "font = " + floatingViewInfoList.get(i).getFont() + "\r\n" 
                            + "fontname = " 
                            + floatingViewInfoList.get(i).getFontName() + "\r\n" 
                            + "scaleX = " + floatingViewInfoList.get(i).getScaleX() + "\r\n" 
                            + "scaleY = " + floatingViewInfoList.get(i).getScaleY() + "\r\n" 
                            + "dx = " + floatingViewInfoList.get(i).getDx() + "\r\n" 
                            + "dy = " + floatingViewInfoList.get(i).getDy() + "\r\n" 
                            + "rotate = " + floatingViewInfoList.get(i).getRotate() + "\r\n"
                            + "width = " + floatingViewInfoList.get(i).getWidth() + "\r\n" 
                            + "height = " + floatingViewInfoList.get(i).getHeight() + "\r\n" 
                            + "isdefault = " + floatingViewInfoList.get(i).isDefault() + "\r\n" 
                            + "textsize = " + floatingViewInfoList.get(i).getTextSize() + "\r\n"                             
                            + "italic = " + floatingViewInfoList.get(i).getTextItalic() + "\r\n" 
		                    + "bold = " + floatingViewInfoList.get(i).getTextBold()+ "\r\n"
		                    + "ismovable = " + floatingViewInfoList.get(i).getIsMovable();

                    Log.d("zxc", "type = " + floatingViewInfoList.get(i).getType());
                    Log.d("zxc", "id = " + floatingViewInfoList.get(i).getId());
                    Log.d("zxc", "content = " + floatingViewInfoList.get(i).getContent());
                    Log.d("zxc", "textcolor = " + floatingViewInfoList.get(i).getTextColor());
                    Log.d("zxc", "textbordercolor = " + floatingViewInfoList.get(i).getTextStrokeColor());
                    Log.d("zxc", "font = " + floatingViewInfoList.get(i).getFont());
                    Log.d("zxc", "fontname = " + floatingViewInfoList.get(i).getFontName());
                    Log.d("zxc", "scaleX = " + floatingViewInfoList.get(i).getScaleX());
                    Log.d("zxc", "scaleY = " + floatingViewInfoList.get(i).getScaleY());
                    Log.d("zxc", "dx = " + floatingViewInfoList.get(i).getDx());
                    Log.d("zxc", "dy = " + floatingViewInfoList.get(i).getDy());
                    Log.d("zxc", "rotate = " + floatingViewInfoList.get(i).getRotate());
                    Log.d("zxc", "width = " + floatingViewInfoList.get(i).getWidth());
                    Log.d("zxc", "height = " + floatingViewInfoList.get(i).getHeight());
                    Log.d("zxc", "isdefault = " + floatingViewInfoList.get(i).isDefault());
                    Log.d("zxc", "textsize = " + floatingViewInfoList.get(i).getTextSize());
                    Log.d("zxc", "italic = " + floatingViewInfoList.get(i).getTextItalic());
                    Log.d("zxc", "bold = " + floatingViewInfoList.get(i).getTextBold());
		            Log.d("zxc", "gravity = " + floatingViewInfoList.get(i).getTextGravity());
                    Log.d("zxc", "ismovable = " + floatingViewInfoList.get(i).getIsMovable());
                    Log.d("zxc", "isEditable = " + floatingViewInfoList.get(i).getIsEditable());
                    Log.d("zxc", "textLineSpacingExtra = " + floatingViewInfoList.get(i).getTextLineSpacingExtra());
                    Log.d("zxc", "textLineSpacingMultiplier = " + floatingViewInfoList.get(i).getTextLineSpacingMultiplier());
                    Log.d("zxc", "isTextEdited = " + floatingViewInfoList.get(i).isTextEdited);
                    Log.d("zxc", "textStrokeWidth = " + floatingViewInfoList.get(i).getTextStrokeWidth());
                    Log.d("zxc", "alpha = " + floatingViewInfoList.get(i).getAlpha());
                    Log.w("zxc", "-------------------------------");

                }
            }

            builder.setItems(strList, null);
            builder.setCancelable(true);
            builder.create().show();
        }
    }
    
    /**
     * Measures the text with the given font, style, pixel size and line spacing on a throwaway
     * TextView under an unspecified spec, so there is no width limit and lines break only at line
     * breaks inside the text.
     */
    public static int getWidth ( Context context , CharSequence text , float textSize , Typeface font , int padding , boolean italic , boolean bold , float textLineSpacingExtra , float textLineSpacingMultiplier )
    {
    	TextView tmpTextView = new TextView ( context );
        tmpTextView.setGravity      ( Gravity.CENTER );
        // The style flags combine, so bold and italic together give BOLD | ITALIC, which is
        // BOLD_ITALIC.
        tmpTextView.setTypeface     ( font , ( ( bold ? Typeface.BOLD : 0 ) | ( italic ? Typeface.ITALIC : 0 ) ) );
        tmpTextView.setText         ( text );
        // The size is applied in pixels, the unit getTextSize reports, so a saved size is measured
        // without density scaling.
        tmpTextView.setTextSize     ( TypedValue.COMPLEX_UNIT_PX , textSize );
        tmpTextView.setLineSpacing  ( textLineSpacingExtra , textLineSpacingMultiplier );
        
        int spec = View.MeasureSpec.makeMeasureSpec ( 0 , View.MeasureSpec.UNSPECIFIED );
        tmpTextView.measure ( spec , spec );

        return tmpTextView.getMeasuredWidth ( );
    }
    
    /**
     * Same measurement as getWidth but returns the height, which includes the line spacing;
     * adjustDy uses it to center text whose multiplier is not 1.
     */
    public static int getHeight ( Context context , CharSequence text , float textSize , Typeface font , int padding , boolean italic , boolean bold , float textLineSpacingExtra , float textLineSpacingMultiplier )
    {
    	TextView tmpTextView = new TextView ( context );
        tmpTextView.setGravity      ( Gravity.CENTER );
        tmpTextView.setTypeface     ( font , ( ( bold ? Typeface.BOLD : 0 ) | ( italic ? Typeface.ITALIC : 0 ) ) );
        tmpTextView.setText         ( text );
        tmpTextView.setTextSize     ( TypedValue.COMPLEX_UNIT_PX , textSize );
        tmpTextView.setLineSpacing  ( textLineSpacingExtra , textLineSpacingMultiplier );
        
        int spec = View.MeasureSpec.makeMeasureSpec ( 0 , View.MeasureSpec.UNSPECIFIED );
        tmpTextView.measure ( spec , spec );

        return tmpTextView.getMeasuredHeight ( );
    }
    /**
     * Convenience form that takes the root layout from the activity; a null view does nothing.
     */
    public void setCurrentTypeface(FloatingView floatingView) {
        if (floatingView != null) {
            setCurrentTypeface(mActivity.getFloatingViewRootLayout(), floatingView.getId());
        }
    }

    /**
     * Same as above, for the text color.
     */
    public void setCurrentTextColor(FloatingView floatingView) {
        if (floatingView != null) {
            setCurrentTextColor(mActivity.getFloatingViewRootLayout(), floatingView.getId());
        }
    }

    /**
     * Same as above, for the shadow color, seek bar and button.
     */
    public void setCurrentShadow(FloatingView floatingView) {
        if (floatingView != null) {
            setCurrentShadow(mActivity.getFloatingViewRootLayout(), floatingView.getId());
        }
    }

    /**
     * Same as above, for the align buttons.
     */
    public void setCurrentAlign(FloatingView floatingView) {
        if (floatingView != null) {
            setCurrentAlign(mActivity.getFloatingViewRootLayout(), floatingView.getId());
        }
    }

    /**
     * Same as above, for the stored background color index.
     */
    public void setCurrentTextBackgroundColor(FloatingView floatingView) {
        if (floatingView != null) {
            setCurrentTextBackgroundColor(mActivity.getFloatingViewRootLayout(), floatingView.getId());
        }
    }

    /**
     * How many stickers the collage holds.
     */
    public int getStickersCount() {
        int count = 0;
        // The activity's list must be non-null here; only records typed as stickers are counted.
        for (CollageFloatingViewInfo info : mActivity.getFloatingViewInfoList()) {
            if (info.getType() == FloatingView.TYPE_STICKER) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the free photo's place, flip and filter into the record at index; index -1
     * (a photo not listed yet) adds its record, so that switching templates removes it by id.
     */
    public static void savePhotoInfo(FloatingView floatingView, ArrayList<CollageFloatingViewInfo> floatingViewInfoList, int index) {
        if (null == floatingViewInfoList) {
            return;
        }
        // An unlisted photo gets an empty record appended and is written into the new last slot.
        if (-1 == index) {
            floatingViewInfoList.add(new CollageFloatingViewInfo());
            index = floatingViewInfoList.size() - 1;
        }
        FloatingImageView img = floatingView.getImageView();
        CollageFloatingViewInfo info = floatingViewInfoList.get(index);
        // If the view has no image view, a record appended above stays in the list with its
        // default fields.
        if (null == img || null == info) {
            return;
        }
        info.setType(FloatingView.TYPE_PHOTO);
        info.setId(floatingView.getId());
        info.setImagePath(img.getImagePath());
        info.setImagePathType(img.getImagePathType());
        info.setRotate(floatingView.getRotation());
        info.setScaleX(floatingView.getScaleX());
        info.setScaleY(floatingView.getScaleY());
        info.setDx(floatingView.getTranslationX());
        info.setDy(floatingView.getTranslationY());
        // a photo just added is not laid out yet: its size is that of its layout
        info.setWidth(floatingView.getWidth() > 0 ? floatingView.getWidth() : floatingView.getLayoutParams().width);
        info.setHeight(floatingView.getHeight() > 0 ? floatingView.getHeight() : floatingView.getLayoutParams().height);
        // Flip flag and the free X and Y ratios are copied so the photo can be rebuilt with the
        // same crop and orientation.
        info.setIsFlip(img.getFlipFlag());
        info.setXRatio(img.getFreeRatioX());
        info.setYRatio(img.getFreeRatioY());
        info.setAlpha(1);
        // The filter is stored only for a face-detected drawable; otherwise the record keeps
        // whatever filter value it already had. The enum's ordinal is stored, so reordering that
        // enum changes what saved values mean.
        if (img.getDrawable() instanceof FaceDetectedBitmapDrawable) {
            info.setFilteType(((FaceDetectedBitmapDrawable) img.getDrawable()).getRecentFilteType().ordinal());
        }
    }
}

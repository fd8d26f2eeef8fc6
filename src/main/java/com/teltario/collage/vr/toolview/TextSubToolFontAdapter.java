/*
 * Recycler adapter that lists selectable typefaces: the two built-in defaults followed by every
 * file in the assets fonts folder. Each row shows the font name and a preview of the display text
 * in that typeface. The chosen font is marked by drawing both texts in the highlight red, while
 * all others are black. A tap moves the highlight, sets the font on the attached text element and
 * notifies the listener. setFontPosition moves the highlight to match a typeface given from
 * outside.
 */
package com.teltario.collage.vr.toolview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.util.TypefaceUtil;
import com.teltario.collage.vr.element.TextElement;

import java.io.IOException;
import java.util.ArrayList;

public class TextSubToolFontAdapter extends RecyclerView.Adapter<TextSubToolFontAdapter.FontViewHolder>{

    private ArrayList<FontInfo> mFonts;
    private String mDisplayText;
    private TextElement mTextElement;
    private TextToolViewListener mTextToolViewListener;
    private Context mContext;

    public void setTextToolViewListener(TextToolViewListener mTextToolViewListener) {
        this.mTextToolViewListener = mTextToolViewListener;
    }



    public TextSubToolFontAdapter(Context context,String displayText) {
        this(context,displayText, null);
    }

    /**
     * mContext must be assigned before initFonts, because each FontInfo constructor reads it to
     * pick its starting colour. When an element is given, the highlight moves to that element's
     * current typeface.
     */
    public TextSubToolFontAdapter(Context context,String displayText, TextElement textElement) {
        mDisplayText = displayText;
        mTextElement  = textElement;
        mContext = context;
        initFonts(context);
        if(textElement != null){
            setFontPosition(textElement.getElementTextView().getTypeface());
        }
    }

    public void setDisplayText(String displayText) {
        mDisplayText = displayText;
        notifyDataSetChanged();
    }

    public void setTextElement(TextElement mTextElement) {
        this.mTextElement = mTextElement;
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_font_item, null);
        return new FontViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        FontInfo font = mFonts.get(position);
        // Both views carry the position as their tag, so the shared click listener can find the
        // font whichever text is tapped.
        holder.txtFont.setTag(position);
        holder.txtPreview.setTag(position);
        holder.txtFont.setTypeface(font.getTypeface());
        holder.txtFont.setText(font.getFontName());
        holder.txtFont.setTextColor(font.getColor());
        holder.txtPreview.setTypeface(font.getTypeface());
        // An empty or null display text falls back to showing the font's own name.
        holder.txtPreview.setText(TextUtils.isEmpty(mDisplayText) ? font.getFontName() : mDisplayText);
        holder.txtPreview.setTextColor(font.getColor());
        holder.txtFont.setOnClickListener(fontOnclickListener);
        holder.txtPreview.setOnClickListener(fontOnclickListener);
    }

    View.OnClickListener fontOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int)v.getTag();

            // Only rows that are not already black are reset and redrawn, and then the tapped row
            // is made red.
            for (int i=0;i<mFonts.size(); i++) {
                FontInfo font = mFonts.get(i);
                if (font.getColor() != Color.BLACK) {
                    font.setColor(Color.BLACK);
                    notifyItemChanged(i);
                }
            }

            FontInfo fontinfo = mFonts.get(pos);
            fontinfo.setColor(mContext.getResources().getColor(R.color.timline_red));

            // The element is optional: with none attached, a tap only moves the highlight and
            // notifies the listener.
            if(mTextElement!=null) {
                mTextElement.setFont(mFonts.get(pos).fontName,mFonts.get(pos).typeface);
            }

            notifyItemChanged(pos);

            if (mTextToolViewListener!=null) {
                mTextToolViewListener.onTextElementChanged();
            }

        }
    };

    @Override
    public int getItemCount() {
        return mFonts.size();
    }

    /**
     * The two defaults always take positions 0 and 1. If listing the assets throws, the list keeps
     * just those two.
     */
    private void initFonts(Context context) {
        mFonts = new ArrayList<>();
        mFonts.add(new FontInfo("DEFAULT", Typeface.DEFAULT));
        mFonts.add(new FontInfo("DEFAULT_BOLD", Typeface.DEFAULT_BOLD));

        try {
            String[] fontList = context.getResources().getAssets().list("fonts");
            for (String font : fontList) {
                String fontName = font;
                // Strips the extension. For example, a file named Serif.ttf becomes Serif, while a
                // name with no dot is kept whole.
                int idx = font.lastIndexOf(".");
                if (idx >= 0)
                    fontName = font.substring(0, idx);
                mFonts.add(new FontInfo(fontName, TypefaceUtil.get(context, "fonts/" + font)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by reference identity, so only the same Typeface instance counts. If nothing
     * matches, every row ends up black.
     */
    public void setFontPosition(Typeface typeface) {
        if(mFonts != null) {
            for (int i = 0; i < mFonts.size(); i++) {
                FontInfo font = mFonts.get(i);
                if (font.getColor() != Color.BLACK){
                    font.setColor(Color.BLACK);
                    notifyItemChanged(i);
                }

                if(font.getTypeface() == typeface && mContext != null){
                    font.setColor(mContext.getResources().getColor(R.color.timline_red));
                    notifyItemChanged(i);
                }
            }
        }
    }


    class FontInfo {
        private String fontName;
        private Typeface typeface;
        private int color ;

        public FontInfo(String fontName, Typeface typeface) {
            this.fontName = fontName;
            this.typeface = typeface;
            color = Color.BLACK ;
            // The DEFAULT typeface starts highlighted, so a new adapter marks position 0 until
            // another font is chosen.
            if(this.typeface == Typeface.DEFAULT){
                color = mContext.getResources().getColor(R.color.timline_red);
            }

        }

        public String getFontName() {
            return fontName;
        }

        public Typeface getTypeface() {
            return typeface;
        }

        public void setColor(int color) {
            this.color  = color;
        }

        public int getColor(){
           return this.color;
        }
    }

    class FontViewHolder extends RecyclerView.ViewHolder {
        public TextView txtFont;
        public TextView txtPreview;
        public FontViewHolder(View v) {
            super(v);
            txtFont = (TextView) v.findViewById(R.id.txt_font);
            txtPreview = (TextView) v.findViewById(R.id.txt_preview);
        }
    }
}

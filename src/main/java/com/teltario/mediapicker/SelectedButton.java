package com.teltario.mediapicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * The selection mark over a grid cell. A tap selects the image, or unselects it when multi-select
 * is off; with multi-select on, every tap adds the image once more and the mark shows how often it
 * is in the pool. A long press opens the image full screen.
 */
public class SelectedButton extends Button implements View.OnClickListener, View.OnLongClickListener {

    public interface SelectedButtonListener {
        /** Returns false when the selection is refused. */
        boolean onSelectedButtonStateChange(boolean selected, Object imageData);

        void showDetailButtonDidClicked(Object imageData);
    }

    private SelectedButtonListener listener;
    private Object imageData;
    private int index;
    private int count;

    public SelectedButton(Context context) {
        super(context);
        init();
    }

    public SelectedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(this);
        setOnLongClickListener(this);
        setSelectedWithNotCallBack(0);
    }

    public void setSelectedButtonListener(SelectedButtonListener listener) {
        this.listener = listener;
    }

    public void setImageData(Object imageData) {
        this.imageData = imageData;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Shows count as the number of times the image is picked, without telling the listener. */
    public void setSelectedWithNotCallBack(int count) {
        this.count = Math.max(count, 0);
        setSelected(this.count > 0);
        setText(this.count > 1 ? String.valueOf(this.count) : "");
    }

    @Override
    public void onClick(View v) {
        boolean select = Tool.getAllowMultiSelect() || count == 0;
        if (listener == null || !listener.onSelectedButtonStateChange(select, imageData)) {
            return;
        }
        setSelectedWithNotCallBack(select ? count + 1 : 0);
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            listener.showDetailButtonDidClicked(imageData);
        }
        return true;
    }
}

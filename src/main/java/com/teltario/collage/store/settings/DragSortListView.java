/*
 * Adds drag reordering to ListView. A long press records the start row only when the adapter is a
 * DragSortListener, and from then on onTouchEvent handles the gesture itself. Each move onto
 * another row reports drag from the row last reached, so the adapter can shift items step by step.
 * Lifting reports one drop from the start row to the final row, and cancel ends the drag without a
 * drop.
 */
package com.teltario.collage.store.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be reordered: a long press picks a row up, moving reports drag(from, to)
 * and lifting the finger reports drop(from, to) to an adapter that is a DragSortListener.
 */
public class DragSortListView extends ListView {
    public interface DragSortListener {
        void drag(int from, int to);

        void drop(int from, int to);
    }

    private DragSortListener mListener;
    /**
     * INVALID_POSITION in mDragFrom means no drag is active; during a drag, mDragTo is the row
     * last passed to drag().
     */
    private int mDragFrom = INVALID_POSITION;
    private int mDragTo = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                if (mListener == null) {
                    return false;
                }
                // Returning true consumes the long press, so no click follows it.
                mDragFrom = mDragTo = position;
                return true;
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter clears the listener, and long presses then do nothing.
        mListener = adapter instanceof DragSortListener ? (DragSortListener) adapter : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        // Over a divider or below the last row this gives INVALID_POSITION; such moves are ignored
        // and the last row is kept.
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (position != INVALID_POSITION && position != mDragTo) {
                    // Dragging row 2 down over rows 3 and 4 calls drag(2, 3), then drag(3, 4), and
                    // on lift drop(2, 4).
                    mListener.drag(mDragTo, position);
                    mDragTo = position;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting over the start row reports no drop.
                if (mDragTo != mDragFrom) {
                    mListener.drop(mDragFrom, mDragTo);
                }
                mDragFrom = mDragTo = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragFrom = mDragTo = INVALID_POSITION;
                break;
        }
        // Every touch during a drag is consumed, so the list does not scroll while a row is held.
        return true;
    }
}

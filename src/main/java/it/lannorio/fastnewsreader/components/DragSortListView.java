/*
 * Records the row under the finger when a touch starts and, when the finger lifts over a different
 * row, reports both positions to the drop listener. Every event still passes on to ListView, so
 * normal scrolling and clicks keep working.
 */
package it.lannorio.fastnewsreader.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged onto another row's place: the drop listener is told the
 * row's old and new position.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener mDropListener;
    private int mDragPos = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            mDragPos = pointToPosition((int) ev.getX(), (int) ev.getY());
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDropListener != null && mDragPos != INVALID_POSITION) {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (to != INVALID_POSITION && to != mDragPos) {
                mDropListener.drop(mDragPos, to);
                // Reset only after a drop; lifting over the same row or over no row leaves the old
                // position until the next touch down replaces it.
                mDragPos = INVALID_POSITION;
            }
        }
        return super.onTouchEvent(ev);
    }
}

/*
 * A ViewPager that reports a confirmed single tap as a click on the current page through an
 * optional listener. When there is no adapter, or the adapter has no pages, it neither feeds taps
 * to the gesture detector nor intercepts touches.
 */
package io.lanrilix.tm.browser.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class BaseClickableViewPager extends ViewPager {
    Context context;
    OnItemClickListener mOnItemClickListenr;

    public BaseClickableViewPager(Context context) {
        super(context);
        init();
    }

    public BaseClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * onSingleTapConfirmed fires only after the double-tap window has passed with no second tap,
     * so a double tap produces no click.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (BaseClickableViewPager.this.mOnItemClickListenr != null) {
                mOnItemClickListenr.onItemClick(BaseClickableViewPager.this.getCurrentItem());
            }
            return true;
        }
    }

    private void init() {
        final GestureDetector tapGestureDetector = new GestureDetector(context, new TapGestureListener());
        // Events go to the detector only while there are pages. Returning false lets the pager
        // still handle the same events for swiping.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if ((getAdapter() != null && getAdapter().getCount() != 0)) {
                    tapGestureDetector.onTouchEvent(event);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no pages, the pager never intercepts, so its children receive every touch.
        if ((getAdapter() != null && getAdapter().getCount() != 0)) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    /**
     * Interface for click
     */
    public interface OnItemClickListener {
        /**
         * Method is called when a item is clicked
         *
         * @param position int representing the position of view on which click is called
         */
        void onItemClick(int position);
    }

    /**
     * Passing null stops click reports, because the tap handler checks for null.
     */
    public void setOnItemClickLIstener(OnItemClickListener mListener) {
        this.mOnItemClickListenr = mListener;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return super.getChildDrawingOrder(childCount, i);
    }

}

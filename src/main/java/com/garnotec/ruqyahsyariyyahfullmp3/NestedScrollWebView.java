/*
 * A WebView that acts as a nested scrolling child by passing each NestedScrollingChild call to a
 * NestedScrollingChildHelper created in the constructor. onTouchEvent starts a vertical nested
 * scroll on touch down. On each move it offers the vertical delta to the parent before scrolling
 * (pre-scroll), then reports the consumed and unconsumed parts after scrolling. It stops the
 * nested scroll on up, cancel or pointer changes. The fields lastTouchY and nestedOffsetY carry
 * state between events, so the view stays steady while a parent shifts it on screen.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A {@link WebView} that supports being used as a nested scrolling child view.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    // NestedScrollingChildHelper instance to provide nested scrolling functionality
    private NestedScrollingChildHelper childHelper;

    /**
     * Y of the previous touch event in view coordinates, corrected for any shift of this view in
     * the window, so each move delta is measured from the same reference.
     */
    private int lastTouchY;
    /**
     * Reused output buffer that the parent fills with how far this view moved in the window; index
     * 1 holds the vertical shift.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Reused output buffer in which the parent reports how much of the offered delta it consumed;
     * index 1 holds the vertical part.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Total vertical window shift built up since the last ACTION_DOWN; it is added to each
     * incoming event so coordinates stay continuous while the parent moves this view.
     */
    private int nestedOffsetY;

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }

    /**
     * Instantiate and initialise a {@link NestedScrollingChildHelper} instance
     */
    private void initNestedHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * @param velocityX The X component of the velocity (in pixels per second).
     * @param velocityY The Y component of the velocity (in pixels per second).
     * @param consumed  TRUE if the child consumed the fling, false otherwise
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 asks about the touch-driven nested scroll, the same type used by
        // startNestedScroll and stopNestedScroll below.
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy is made so the move branch can shift its location by the parent's offsets and
        // hand it to WebView. The copy is recycled only in that branch.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture begins, so the shift built up by an earlier gesture no longer applies.
            nestedOffsetY = 0;
        }

        final int eventY = (int) ev.getY();
        // eventY is read before this shift, so the delta arithmetic below uses raw coordinates.
        ev.offsetLocation(0, nestedOffsetY);

        boolean returnValue = false;
        switch (action) {
            case MotionEvent.ACTION_MOVE:


                // A positive delta means the finger moved up, which asks for content further down;
                // for example, lastTouchY 200 and eventY 150 give deltaY 50.
                int deltaY = lastTouchY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }


                final int oldY = getScrollY();
                // Rebasing on the parent's window shift keeps the next delta from counting
                // movement caused by the view itself moving.
                lastTouchY = eventY - scrollOffset[1];
                // Scrolling is clamped at the top only; for example, oldY 10 and deltaY -30 give
                // newScrollY 0, dyConsumed -10 and dyUnconsumed -20, and that remainder is offered
                // to the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }




                returnValue = super.onTouchEvent(event);
                event.recycle();
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                // Without this call the pre-scroll and scroll dispatches in later move events
                // would find no nested scrolling parent to receive them.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
        }
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Always uses type 0, the touch type, which matches the queries in
        // hasNestedScrollingParent and stopNestedScroll.
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }
}

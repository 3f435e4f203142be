/*
 * Pages by scrolling the group itself: onMeasure gives every child the full width, and onLayout
 * places child i at i times that width. Interception and onTouchEvent share mLastMotionX,
 * mDragging and the velocity tracker. On release, snapToScreen picks the target page and starts a
 * Scroller animation. computeScroll then drives that animation frame by frame during drawing and
 * calls the listener once when it ends.
 */
package com.lorlemex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each one screen wide, and pages between them with a horizontal
 * swipe. Taps still reach the children; only a horizontal drag is taken over.
 */
public class RealViewSwitcher extends ViewGroup {

    /**
     * Called with the settled page index when a swipe's snap animation finishes; never called for
     * setCurrentScreen.
     */
    public static interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    /**
     * Fling speed in pixels per second. Beyond it, a release moves one page even when less than
     * half a page was dragged.
     */
    private static final int SNAP_VELOCITY = 1000;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private OnScreenSwitchListener mOnScreenSwitchListener;
    private int mCurrentScreen;
    private float mLastMotionX;
    private boolean mDragging;
    /**
     * Set when snapToScreen starts an animation and cleared when computeScroll sees the animation
     * end, so the listener fires once per snap.
     */
    private boolean mSwiped;

    public RealViewSwitcher(Context context) {
        this(context, null);
    }

    public RealViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child gets exactly the group's own measured width, so it fills one page; heights
        // use the parent's spec unchanged.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i*width to (i+1)*width; with a width of 480, the third child sits at
            // 960 to 1440.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // Realigns only when no animation is running, so a relayout during a snap does not cut the
        // scroll short; after a size change the view returns to the current page.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            // A down that arrives while the scroller is still moving is intercepted at once, so
            // the touch stops the animation instead of reaching a child.
            mDragging = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            // Takes over only after horizontal travel beyond the touch slop, so taps and vertical
            // movement stay with the children.
            if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                mDragging = true;
                mLastMotionX = ev.getX();
            }
            break;
        default:
            // Up, cancel and any other action end the interception state.
            mDragging = false;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Obtained lazily and recycled on release, so a null tracker means no gesture is in
        // progress.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mLastMotionX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            // A finger moving left gives a positive delta and scrolls toward later pages; a move
            // from x=300 to x=280 adds 20 to the scroll.
            int deltaX = (int) (mLastMotionX - ev.getX());
            mLastMotionX = ev.getX();
            // Clamps scrolling between the first page and the start of the last page; with 3
            // children of width 480 the range is 0 to 960, and with no children it is 0.
            int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
            scrollTo(Math.max(0, Math.min(maxX, getScrollX() + deltaX)), 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A unit of 1000 gives pixels per second, the unit of SNAP_VELOCITY.
            mVelocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) mVelocityTracker.getXVelocity();
            // Avoids a division by zero when the view has no width yet.
            int width = Math.max(1, getWidth());
            // Rounds to the nearest page: with a scroll of 700 and a width of 480, (700+240)/480
            // gives page 1.
            int screen = (getScrollX() + width / 2) / width;
            // A fast fling overrides the rounding by one page. A rightward fling goes back one
            // page unless rounding already moved back, a leftward fling goes forward unless
            // rounding already moved forward, and neither goes past an end.
            if (velocityX > SNAP_VELOCITY && screen >= mCurrentScreen && mCurrentScreen > 0) {
                screen = mCurrentScreen - 1;
            } else if (velocityX < -SNAP_VELOCITY && screen <= mCurrentScreen
                    && mCurrentScreen < getChildCount() - 1) {
                screen = mCurrentScreen + 1;
            }
            snapToScreen(screen);
            // Recycled and cleared so that the next gesture starts with a fresh tracker.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDragging = false;
            break;
        }
        return true;
    }

    private void snapToScreen(int screen) {
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        // mSwiped is set whatever the distance, so the listener also hears of a snap back to the
        // same page.
        int dx = mCurrentScreen * getWidth() - getScrollX();
        mSwiped = true;
        // The duration is twice the distance in milliseconds, capped at 600; a 120 px snap takes
        // 240 ms and a full 480 px page takes 600 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 600));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame moves the scroll and requests another draw, which
        // calls this method again.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        } else if (mSwiped) {
            mSwiped = false;
            if (mOnScreenSwitchListener != null) {
                mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
            }
        }
    }

    /**
     * Jumps to the screen without telling the listener.
     */
    public void setCurrentScreen(int currentScreen) {
        mScroller.forceFinished(true);
        mSwiped = false;
        // Clamps to a valid page; with no children, getChildCount()-1 is -1 and the outer max
        // turns it into 0.
        mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        // Uses the current width, so before the first layout the scroll stays at 0; onLayout then
        // realigns it to mCurrentScreen because the scroller has been forced to finish.
        scrollTo(mCurrentScreen * getWidth(), 0);
        invalidate();
    }

    public View getCurrentScreen() {
        // Null when the switcher has no children.
        return getChildAt(mCurrentScreen);
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        mOnScreenSwitchListener = onScreenSwitchListener;
    }
}

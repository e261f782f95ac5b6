/*
 * Detects swipes and taps on a view and hands them to callbacks that are empty until overridden.
 * onTouch feeds every event to a GestureDetector, whose listener picks the callback from the
 * fling's dominant axis, distance and speed.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into swipe callbacks and a single tap into {@link #onTap()}.
 * It consumes every event of the view it is attached to. The Context may be null (the detector
 * then uses the default touch slop and fling velocities).
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector mDetector;
    private final float mMinDistance;
    private final float mMinVelocity;

    public OnSwipeTouchListener(Context context) {
        // Density comes from the system resources, not the given context, which may be null.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // 50 dp for both limits: at density 2 a swipe needs 100 px of travel and 100 px/s of speed
        // along its axis.
        mMinDistance = 50 * density;
        mMinVelocity = 50 * density;
        mDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);
        return true;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onTap() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The start event can be missing when the detector did not see the down; such a fling
            // is ignored.
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // The larger movement decides the axis, and a tie counts as vertical. Example: dx 120
            // and dy -80 is horizontal, so a right swipe.
            if (Math.abs(dx) > Math.abs(dy)) {
                // Too short or too slow along that axis: no callback fires and the fling is
                // reported as not handled.
                if (Math.abs(dx) < mMinDistance || Math.abs(velocityX) < mMinVelocity) {
                    return false;
                }
                if (dx > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
            } else {
                if (Math.abs(dy) < mMinDistance || Math.abs(velocityY) < mMinVelocity) {
                    return false;
                }
                // Screen y grows downwards, so a positive dy is a swipe to the bottom.
                if (dy > 0) {
                    onSwipeBottom();
                } else {
                    onSwipeTop();
                }
            }
            return true;
        }
    }
}

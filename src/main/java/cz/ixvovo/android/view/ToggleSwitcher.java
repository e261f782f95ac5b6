/*
 * Custom switch view that keeps one checked flag and paints it. onMeasure asks for a fixed size in
 * dp, and onDraw derives the track and knob from the actual size, so any size set in a layout is
 * filled.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two-state switch drawn in code: a rounded track (green when checked, grey when not) and a white
 * knob (right when checked, left when not). The state is set only by {@link #setChecked(boolean)};
 * the view takes no clicks of its own (a plain View is neither clickable nor focusable), so the
 * enclosing list row or onClick row receives them.
 */
public class ToggleSwitcher extends View {

    private static final int COLOR_ON = Color.rgb(76, 175, 80);
    private static final int COLOR_OFF = Color.rgb(189, 189, 189);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private boolean mChecked;

    public ToggleSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        // Redraws only when the state really changes.
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    public boolean getChecked() {
        return mChecked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 52 by 28 dp plus padding, unless the parent forces another size.
        setMeasuredDimension(
                resolveSize((int) (52 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (28 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw from the current size and padding.
        mTrack.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // Half the height makes the track's ends full semicircles.
        float radius = mTrack.height() / 2f;
        mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        // Example: a 28 dp track at density 2 is 56 px high, so radius 28 and inset 4, giving a
        // knob of radius 24 with a 4 px rim of track around it.
        float inset = Math.max(1f, radius / 7f);
        // The knob's centre sits one radius in from the track's end, so it lines up with the
        // rounded end.
        float cx = mChecked ? mTrack.right - radius : mTrack.left + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, mTrack.centerY(), radius - inset, mPaint);
    }
}

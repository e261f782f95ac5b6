/*
 * Draws a colour legend for track speeds and sizes itself to fit it. onSizeChanged lays out the
 * bar and its gradient from the current width, onDraw paints the bar and both labels, and
 * setupSpeedLegend only changes the right-hand label.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Legend of the track speed colours: a horizontal bar from green (0) over yellow to red (the
 * maximum speed), with "0" under its left end and the maximum under its right end.
 */
public class SpeedLegend extends View {

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBar = new RectF();
    private final float mDensity;
    /**
     * Empty until setupSpeedLegend is called, so only 0 is drawn.
     */
    private String mMaxText = "";

    public SpeedLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setShadowLayer(2 * mDensity, 0, 0, Color.WHITE);
    }

    /** Sets the speed shown at the red end of the bar and redraws. */
    public void setupSpeedLegend(double maxSpeed) {
        // Rounded to a whole number: 87.6 shows as 88.
        mMaxText = String.valueOf(Math.round(maxSpeed));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 10 dp bar plus one line of text below it, plus vertical padding; the width asks for
        // 160 dp.
        int height = (int) (10 * mDensity + mTextPaint.getFontSpacing()) + getPaddingTop()
                + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) (160 * mDensity), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mBar.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(),
                getPaddingTop() + 10 * mDensity);
        // The gradient is tied to the bar's x range, so it is rebuilt on every size change; with
        // no colour positions the three colours are spread evenly, putting yellow at the middle.
        mBarPaint.setShader(new LinearGradient(mBar.left, 0, mBar.right, 0,
                new int[] {Color.GREEN, Color.YELLOW, Color.RED}, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = mBar.height() / 2f;
        canvas.drawRoundRect(mBar, radius, radius, mBarPaint);
        // ascent is negative, so subtracting it puts the top of the text at the bar's bottom edge.
        float baseline = mBar.bottom - mTextPaint.ascent();
        canvas.drawText("0", mBar.left, baseline, mTextPaint);
        // Right-aligned: the text ends at the bar's right edge.
        canvas.drawText(mMaxText, mBar.right - mTextPaint.measureText(mMaxText), baseline,
                mTextPaint);
    }
}

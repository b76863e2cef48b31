// Stand-in for at.grabner.circleprogress (CircleProgressView), written for this app; holds only what the app calls.
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring: the rim is the full circle, the bar is the arc for value / maxValue of 360 degrees from
 * the start angle (0 = 3 o'clock, clockwise), thin contour lines edge the ring, and the value is
 * written in the middle unless the text size is 0.
 */
public class CircleProgressView extends View {
    private float maxValue = 100f;
    private float currentValue = 0f;
    private int barWidth;
    private int rimWidth;
    private int barColor = Color.rgb(90, 170, 250);
    private int rimColor = Color.rgb(221, 221, 221);
    private int contourColor = Color.GRAY;
    private int startAngle = 270;
    private int textSize;
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = rimWidth = (int) dp(40);
        textSize = (int) dp(20);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /**
     * Width of the bar in px.
     */
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    /**
     * Width of the rim in px.
     */
    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        invalidate();
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        invalidate();
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
        invalidate();
    }

    public void setContourColor(int contourColor) {
        this.contourColor = contourColor;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /**
     * Size in px of the value text; 0 hides it.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

    /**
     * Moves the value from start to end over duration ms; with 0 ms it is set at once.
     */
    public void setValueAnimated(float start, float end, long duration) {
        if (animator != null)
            animator.cancel();
        if (duration <= 0) {
            currentValue = end;
            invalidate();
            return;
        }
        currentValue = start;
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = Math.max(barWidth, rimWidth);
        float contentW = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentH = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = (Math.min(contentW, contentH) - width) / 2f;
        if (radius <= 0)
            return;
        float cx = getPaddingLeft() + contentW / 2f, cy = getPaddingTop() + contentH / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(rimColor);
        paint.setStrokeWidth(rimWidth);
        canvas.drawCircle(cx, cy, radius, paint);

        float sweep = maxValue > 0 ? 360f * Math.max(0f, Math.min(currentValue, maxValue)) / maxValue : 0f;
        paint.setColor(barColor);
        paint.setStrokeWidth(barWidth);
        canvas.drawArc(ring, startAngle, sweep, false, paint);

        paint.setColor(contourColor);
        paint.setStrokeWidth(dp(1));
        canvas.drawCircle(cx, cy, radius + width / 2f, paint);
        canvas.drawCircle(cx, cy, radius - width / 2f, paint);

        if (textSize > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(barColor);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(Math.round(currentValue)), cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }
}

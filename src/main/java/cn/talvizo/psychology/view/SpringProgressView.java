/*
 * Draws a pill-shaped bar. setCurrentCount clamps the fill percentage and stores the score. onDraw
 * then paints the translucent track, the gradient-filled part and the score text on top.
 */
package cn.talvizo.psychology.view;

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
 * Rounded horizontal bar filled to the given percentage with a gradient, and the current score
 * written at the end of the filled part.
 */
public class SpringProgressView extends View {
    /**
     * Gradient stops spread across the whole bar width.
     */
    private static final int[] SECTION_COLORS = {Color.rgb(255, 196, 0), Color.rgb(255, 127, 0), Color.rgb(247, 93, 137)};

    private float currentCount = 0;
    private int score = 0;

    private final Paint backPaint;
    private final Paint barPaint;
    private final Paint textPaint;
    private final RectF rect = new RectF();

    public SpringProgressView(Context context) {
        this(context, null);
    }

    public SpringProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpringProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setColor(Color.argb(80, 255, 255, 255));
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
    }

    /**
     * @param percent how far the bar is filled, 0 to 100
     * @param score   the value written on the bar
     */
    public void setCurrentCount(float percent, int score) {
        // Clamped so the filled length never passes the track: 150 becomes 100 and -5 becomes 0.
        this.currentCount = Math.max(0, Math.min(100, percent));
        this.score = score;
        invalidate();
    }

    public float getCurrentCount() {
        return currentCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Half the height as corner radius gives fully round ends.
        float round = height / 2f;
        float left = getPaddingLeft();
        float top = getPaddingTop();

        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, round, round, backPaint);

        // With width 300 and currentCount 40, 120 pixels are filled; at 0 nothing is drawn over
        // the track.
        float filled = width * currentCount / 100f;
        if (filled > 0) {
            rect.set(left, top, left + filled, top + height);
            // The gradient spans the full width rather than the filled part, so a short fill shows
            // only the range of the first colour.
            barPaint.setShader(new LinearGradient(left, 0, left + width, 0, SECTION_COLORS, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, round, round, barPaint);
        }

        textPaint.setTextSize(height * 0.7f);
        String text = String.valueOf(score);
        // For the position below, filled 120, text 30 wide and round 10 give 120 - 30 - 10 = 80
        // past left; any fill under 50 pixels leaves the text at left + 10.
        float textWidth = textPaint.measureText(text);
        // The score sits just inside the end of the filled part, or at the start while that part is
        // still too short to hold it.
        float textX = Math.max(left + round, left + filled - textWidth - round);
        // Subtracting half of descent plus ascent, ascent being negative, centres the glyphs
        // vertically on the bar.
        float textY = top + height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, textX, textY, textPaint);
    }
}

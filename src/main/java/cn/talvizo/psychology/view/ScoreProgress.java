/*
 * Custom view plotting scores. setProgressScore copies a map into two parallel lists and
 * invalidates. onDraw lays out the axes and the first and last index labels, then draws a filled
 * polyline over the points. The score axis is fixed at 0 to 100; the index axis stretches from the
 * smallest to the largest index given.
 */
package cn.talvizo.psychology.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Training progress of a report: the scores of the "index|score" series drawn as a line over their
 * index, on a 0 to 100 score axis.
 */
public class ScoreProgress extends View {
    private static final float MAX_SCORE = 100f;

    /**
     * Parallel with scores: position i of both lists is one point.
     */
    private final List<Float> indexes = new ArrayList<>();
    private final List<Float> scores = new ArrayList<>();

    private final Paint axisPaint;
    private final Paint linePaint;
    private final Paint fillPaint;
    private final Paint pointPaint;
    private final Paint textPaint;

    public ScoreProgress(Context context) {
        this(context, null);
    }

    public ScoreProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Color.rgb(136, 136, 136));
        axisPaint.setStrokeWidth(2f);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.rgb(31, 181, 165));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4f);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.argb(76, 31, 181, 165));
        fillPaint.setStyle(Paint.Style.FILL);
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(Color.rgb(31, 181, 165));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.rgb(136, 136, 136));
        textPaint.setTextSize(24f);
    }

    /**
     * @param scoreMap index to score, in the order they are drawn (see MapSave.string2Map)
     * @param from     the program or game the report belongs to; every program draws the same way
     */
    public void setProgressScore(Map scoreMap, int from) {
        indexes.clear();
        scores.clear();
        for (Object entry : scoreMap.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            // Keys and values must be Numbers, or the cast throws. The points keep the map's
            // iteration order, and the line joins them in that order, not sorted by index.
            indexes.add(((Number) e.getKey()).floatValue());
            scores.add(((Number) e.getValue()).floatValue());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The left margin holds the widest label, "100", plus 8 pixels; top and bottom leave a
        // text height for the labels above and below the plot.
        float textWidth = textPaint.measureText("100") + 8;
        float left = getPaddingLeft() + textWidth;
        float top = getPaddingTop() + textPaint.getTextSize();
        float right = getWidth() - getPaddingRight() - 10;
        float bottom = getHeight() - getPaddingBottom() - textPaint.getTextSize() - 8;
        // Too small a view draws nothing at all, not even the axes.
        if (right <= left || bottom <= top) {
            return;
        }

        // Score axis with labels at 0, 50 and 100, and the index axis along the bottom.
        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        for (int s = 0; s <= 100; s += 50) {
            // Score to y: with top 24 and bottom 200, a score of 50 sits at 200 - 176 * 50 / 100 =
            // 112.
            float y = bottom - (bottom - top) * s / MAX_SCORE;
            canvas.drawText(String.valueOf(s), getPaddingLeft(), y + textPaint.getTextSize() / 3, textPaint);
        }
        if (indexes.isEmpty()) {
            return;
        }

        float minIndex = indexes.get(0);
        float maxIndex = indexes.get(0);
        for (float i : indexes) {
            minIndex = Math.min(minIndex, i);
            maxIndex = Math.max(maxIndex, i);
        }
        float span = maxIndex - minIndex;
        // Index labels are cast to int, so 2.7 shows as 2.
        canvas.drawText(String.valueOf((int) minIndex), left, getHeight() - getPaddingBottom() - 4, textPaint);
        String last = String.valueOf((int) maxIndex);
        canvas.drawText(last, right - textPaint.measureText(last), getHeight() - getPaddingBottom() - 4, textPaint);

        Path line = new Path();
        Path fill = new Path();
        float firstX = 0;
        float lastX = 0;
        for (int i = 0; i < indexes.size(); i++) {
            // A single point, or equal indexes, gives span 0; every x is then left instead of a
            // division by zero. With indexes 1 to 5 and 300 pixels of width, index 3 lands at left
            // + 150.
            float x = span == 0 ? left : left + (right - left) * (indexes.get(i) - minIndex) / span;
            // Scores outside 0 to 100 are clamped to the edge of the plot.
            float score = Math.max(0, Math.min(MAX_SCORE, scores.get(i)));
            float y = bottom - (bottom - top) * score / MAX_SCORE;
            if (i == 0) {
                line.moveTo(x, y);
                // The fill starts on the baseline under the first point, so together with the
                // closing steps below it forms the area under the line.
                fill.moveTo(x, bottom);
                firstX = x;
            } else {
                line.lineTo(x, y);
            }
            fill.lineTo(x, y);
            lastX = x;
            canvas.drawCircle(x, y, 5f, pointPaint);
        }
        fill.lineTo(lastX, bottom);
        fill.lineTo(firstX, bottom);
        fill.close();
        // Fill first, then the line, so the line stays on top.
        canvas.drawPath(fill, fillPaint);
        canvas.drawPath(line, linePaint);
    }
}

// Stand-in for MPAndroidChart (v2 API), written for this app; holds only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A line chart drawn on the canvas: the data sets' lines scaled into the range of the left axis,
 * with axes, grid, limit lines, x labels from the data's x values, y labels, legend and
 * description. A tap selects the nearest entry and tells the listener. It neither drags nor
 * zooms; the drag, scale and pinch settings are only kept.
 */
public class LineChart extends View {
    private static final int GRID_COLOR = Color.rgb(160, 160, 160);
    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final int HIGHLIGHT_COLOR = Color.rgb(255, 187, 115);

    private LineData data;
    private String description = "Description";
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private boolean drawGridBackground = true;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private OnChartValueSelectedListener selectionListener;
    private Highlight highlighted;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();
    private final DecimalFormat labelFormat = new DecimalFormat("###,###,##0.#");
    private float yMin, yMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlighted = null;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private boolean hasData() {
        return data != null && data.getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            if (noDataText != null && noDataText.length() > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(247, 189, 51));
                paint.setTextSize(dp(12));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        computeYRange();
        List<Float> yLabels = computeYLabels();
        computeContent(yLabels);
        if (content.width() <= 0 || content.height() <= 0)
            return;

        paint.setPathEffect(null);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(content, paint);
        }
        drawGridAndAxes(canvas, yLabels);
        drawLimitLines(canvas, axisLeft);
        drawLimitLines(canvas, axisRight);
        for (LineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, set);
        }
        drawHighlight(canvas);
        drawXLabels(canvas);
        drawYLabels(canvas, yLabels);
        drawLegend(canvas);
        if (description != null && description.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(9));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(10), content.bottom - dp(4), paint);
        }
    }

    /**
     * From 0 (or 10% below negative data) to the left axis's maximum, or 10% above the data.
     */
    private void computeYRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        float range = Math.abs(max - min);
        if (range == 0f)
            range = Math.max(1f, Math.abs(max));
        yMin = min >= 0 ? 0f : min - range * 0.1f;
        yMax = Float.isNaN(axisLeft.getAxisMaxValue()) ? max + range * 0.1f : axisLeft.getAxisMaxValue();
        if (yMax <= yMin)
            yMax = yMin + 1f;
    }

    private List<Float> computeYLabels() {
        List<Float> labels = new ArrayList<>();
        int count = axisLeft.getLabelCount();
        float range = yMax - yMin;
        if (axisLeft.isForceLabelsEnabled()) {
            for (int i = 0; i < count; i++) {
                labels.add(yMin + range * i / (count - 1));
            }
            return labels;
        }
        double raw = range / (count - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = Math.ceil(raw / magnitude) * magnitude;
        for (double v = Math.ceil(yMin / step) * step; v <= yMax + step * 1e-6; v += step) {
            labels.add((float) v);
        }
        return labels;
    }

    private float textHeight(float textSizeDp) {
        paint.setTextSize(dp(textSizeDp));
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float maxLabelWidth(List<Float> yLabels, float textSizeDp) {
        paint.setTextSize(dp(textSizeDp));
        float width = 0;
        for (Float v : yLabels) {
            width = Math.max(width, paint.measureText(labelFormat.format(v)));
        }
        return width;
    }

    private void computeContent(List<Float> yLabels) {
        float pad = dp(8);
        float left = pad, right = pad, top = pad, bottom = pad;
        if (axisLeft.isEnabled() && axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART)
            left += maxLabelWidth(yLabels, axisLeft.getTextSize()) + dp(4);
        if (axisRight.isEnabled() && axisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART)
            right += maxLabelWidth(yLabels, axisRight.getTextSize()) + dp(4);
        if (xAxis.isEnabled()) {
            float h = textHeight(xAxis.getTextSize()) + dp(4);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM)
                bottom += h;
            else
                top += h;
        }
        if (legend.isEnabled())
            bottom += textHeight(legend.getTextSize()) + dp(6);
        content.set(getPaddingLeft() + left, getPaddingTop() + top,
                getWidth() - getPaddingRight() - right, getHeight() - getPaddingBottom() - bottom);
    }

    private float xPixel(int xIndex) {
        int n = data.getXVals().size();
        if (n <= 1)
            return content.centerX();
        return content.left + content.width() * xIndex / (n - 1);
    }

    private float yPixel(float value) {
        return content.bottom - content.height() * (value - yMin) / (yMax - yMin);
    }

    private void drawGridAndAxes(Canvas canvas, List<Float> yLabels) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(GRID_COLOR);
        paint.setStrokeWidth(dp(0.5f));
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (int i = 0; i < data.getXVals().size(); i++) {
                float x = xPixel(i);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            for (Float v : yLabels) {
                float y = yPixel(v);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(dp(xAxis.getAxisLineWidth()));
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            paint.setStrokeWidth(dp(axisLeft.getAxisLineWidth()));
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            paint.setStrokeWidth(dp(axisRight.getAxisLineWidth()));
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled())
            return;
        for (LimitLine line : axis.getLimitLines()) {
            float y = yPixel(line.getLimit());
            if (y < content.top || y > content.bottom)
                continue;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(dp(line.getLineWidth()));
            paint.setPathEffect(line.getDashPathEffect());
            path.reset();
            path.moveTo(content.left, y);
            path.lineTo(content.right, y);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            String label = line.getLabel();
            if (label != null && label.length() > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.getTextColor());
                paint.setTextSize(dp(line.getTextSize()));
                LimitLine.LimitLabelPosition pos = line.getLabelPosition();
                boolean right = pos == LimitLine.LimitLabelPosition.RIGHT_TOP || pos == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
                boolean top = pos == LimitLine.LimitLabelPosition.LEFT_TOP || pos == LimitLine.LimitLabelPosition.RIGHT_TOP;
                paint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = right ? content.right - dp(4) : content.left + dp(4);
                float ty = top ? y - dp(2) - paint.descent() : y + dp(2) - paint.ascent();
                canvas.drawText(label, x, ty, paint);
            }
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        if (entries.isEmpty())
            return;
        path.reset();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float x = xPixel(e.getXIndex()), y = yPixel(e.getVal());
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(xPixel(entries.get(entries.size() - 1).getXIndex()), content.bottom);
            fill.lineTo(xPixel(entries.get(0).getXIndex()), content.bottom);
            fill.close();
            // The fill is painted in the fill color alone, while the library also applies the
            // set's fill alpha, which is 85 by default.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (Entry e : entries) {
            float x = xPixel(e.getXIndex()), y = yPixel(e.getVal());
            if (set.isDrawCirclesEnabled()) {
                // Circles are a fixed 4 dp solid dot here, while the library takes the set's
                // circle size and by default draws a hole in each circle.
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(4), paint);
            }
            if (data.isDrawValuesEnabled()) {
                // Value text is always black here, while the library uses each data set's value
                // text color.
                paint.setColor(Color.BLACK);
                paint.setTextSize(dp(data.getValueTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(labelFormat.format(e.getVal()), x, y - dp(6), paint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (highlighted == null)
            return;
        paint.setStyle(Paint.Style.STROKE);
        // The highlight uses a fixed orange here, while the library takes the data set's highlight
        // color, which defaults to this same orange.
        paint.setColor(HIGHLIGHT_COLOR);
        paint.setStrokeWidth(dp(1));
        float x = xPixel(highlighted.getXIndex());
        canvas.drawLine(x, content.top, x, content.bottom, paint);
    }

    /**
     * Every label that fits: when they would overlap, only every n-th one is written.
     */
    private void drawXLabels(Canvas canvas) {
        List<String> labels = data.getXVals();
        if (!xAxis.isEnabled() || labels.isEmpty())
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float widest = 0;
        for (String label : labels) {
            widest = Math.max(widest, paint.measureText(label));
        }
        int step = Math.max(1, (int) Math.ceil((widest + dp(4)) * labels.size() / Math.max(1f, content.width())));
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float y = bottom ? content.bottom + dp(2) - paint.ascent() : content.top - dp(2) - paint.descent();
        for (int i = 0; i < labels.size(); i += step) {
            float x = Math.max(widest / 2, Math.min(getWidth() - widest / 2, xPixel(i)));
            canvas.drawText(labels.get(i), x, y, paint);
        }
    }

    private void drawYLabels(Canvas canvas, List<Float> yLabels) {
        drawYLabels(canvas, yLabels, axisLeft, true);
        // The right axis writes the same labels as the left one, from the left axis's range and
        // label count, while the library computes each axis's range and labels from its own
        // settings.
        drawYLabels(canvas, yLabels, axisRight, false);
    }

    private void drawYLabels(Canvas canvas, List<Float> yLabels, YAxis axis, boolean left) {
        if (!axis.isEnabled())
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(dp(axis.getTextSize()));
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float x;
        if (left) {
            paint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            x = outside ? content.left - dp(4) : content.left + dp(4);
        } else {
            paint.setTextAlign(outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            x = outside ? content.right + dp(4) : content.right - dp(4);
        }
        float center = (paint.descent() + paint.ascent()) / 2;
        for (Float v : yLabels) {
            canvas.drawText(labelFormat.format(v), x, yPixel(v) - center, paint);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled())
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float box = dp(8);
        float x = content.left;
        float baseline = getHeight() - getPaddingBottom() - dp(4) - paint.descent();
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, baseline - box, x + box, baseline, paint);
            x += box + dp(4);
            String label = set.getLabel() == null ? "" : set.getLabel();
            paint.setColor(legend.getTextColor());
            canvas.drawText(label, x, baseline, paint);
            x += paint.measureText(label) + dp(10);
        }
    }

    /**
     * A tap selects the entry nearest to it (by x, then by y) and tells the listener; a tap with
     * no data selects nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled)
            return false;
        // Any ACTION_UP selects here, even one that ends a drag, while the library selects only on
        // a single tap.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            selectNearest(event.getX(), event.getY());
        }
        return true;
    }

    private void selectNearest(float touchX, float touchY) {
        Entry nearest = null;
        int nearestSet = -1;
        if (hasData()) {
            computeYRange();
            computeContent(computeYLabels());
            float best = Float.MAX_VALUE, bestY = Float.MAX_VALUE;
            List<LineDataSet> sets = data.getDataSets();
            for (int s = 0; s < sets.size(); s++) {
                for (Entry e : sets.get(s).getEntries()) {
                    float dx = Math.abs(xPixel(e.getXIndex()) - touchX);
                    float dy = Math.abs(yPixel(e.getVal()) - touchY);
                    if (dx < best || (dx == best && dy < bestY)) {
                        best = dx;
                        bestY = dy;
                        nearest = e;
                        nearestSet = s;
                    }
                }
            }
        }
        if (nearest == null) {
            highlighted = null;
            if (selectionListener != null)
                selectionListener.onNothingSelected();
        } else {
            // A tap on the entry already highlighted selects it again here, while the library's
            // touch handling clears the highlight instead and calls onNothingSelected.
            highlighted = new Highlight(nearest.getXIndex(), nearestSet);
            if (selectionListener != null)
                selectionListener.onValueSelected(nearest, nearestSet, highlighted);
        }
        invalidate();
    }
}

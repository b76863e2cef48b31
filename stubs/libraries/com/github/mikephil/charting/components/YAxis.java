// Stand-in for MPAndroidChart (v2 API), written for this app; holds only what the app calls.
package com.github.mikephil.charting.components;

/**
 * A y axis (left or right). It spans from 0 (or below, for negative data) to its maximum, which
 * is the data's maximum plus 10% unless setAxisMaxValue fixed it.
 */
public class YAxis extends AxisBase {
    private int labelCount = 6;
    private boolean forceLabels = false;
    private float axisMaxValue = Float.NaN;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    /**
     * With force, exactly count labels are spread evenly from the minimum to the maximum;
     * otherwise about count labels fall on round steps.
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, Math.min(25, count));
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setAxisMaxValue(float max) {
        this.axisMaxValue = max;
    }

    /**
     * NaN while the maximum follows the data.
     */
    public float getAxisMaxValue() {
        // The library returns the computed maximum once the chart has calculated it; this stub
        // stays NaN until setAxisMaxValue is called.
        return axisMaxValue;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return position;
    }
}

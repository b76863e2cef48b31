// Stand-in for MPAndroidChart (v2 API), written for this app; holds only what the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis: its line (colour, width in dp), its grid lines and the limit lines drawn across it.
 */
public abstract class AxisBase extends ComponentBase {
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;
    private boolean drawGridLines = true;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineWidth(float width) {
        // The library stores this width converted from dp to pixels; this stub keeps the dp value
        // as given.
        this.axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}

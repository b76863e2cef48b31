// Stand-in for MPAndroidChart (v2 API), written for this app; holds only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one line and how it is drawn: colour, width (dp), circles at the points and the
 * filled area under it.
 */
public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private int circleColor = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled = false;
    private int fillColor = Color.rgb(140, 234, 255);

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    /**
     * Width in dp, kept between 0.2 and 10.
     */
    public void setLineWidth(float width) {
        // The library clamps alike but stores the width in pixels and starts at 2.5 dp; this stub
        // keeps dp and starts at 1.
        this.lineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    /**
     * The colour, alpha included, of the area between the line and the bottom of the chart.
     */
    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }
}

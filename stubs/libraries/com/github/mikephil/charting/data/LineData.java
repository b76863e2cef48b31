// Stand-in for MPAndroidChart (v2 API), written for this app; holds only what the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The x values (labels) of a line chart and its data sets, and how their values are written.
 */
public class LineData {
    private final List<String> xVals;
    private final List<LineDataSet> dataSets;
    private float valueTextSize = 10f;
    private boolean drawValues = true;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSets = dataSets == null ? new ArrayList<LineDataSet>() : dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Size in dp of the values written over the points, kept between 6 and 24.
     */
    public void setValueTextSize(float size) {
        this.valueTextSize = Math.max(6f, Math.min(24f, size));
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : dataSets) {
            count += set.getEntries().size();
        }
        return count;
    }
}

/*
 * Configures an MPAndroidChart LineChart to plot a map of labels to scores as one filled line.
 * configureChart first applies fixed styling: no legend, no dragging or zooming, a left axis
 * capped at 100 with a dashed limit line at 45, and no right axis. It then loads the scores in the
 * order given by DownloadTestingDataUtils.sortDates and invalidates the chart. It returns this so
 * a value-selection listener can be attached in the same expression.
 */
package cn.talvizo.psychology.view;

import android.graphics.Color;

import cn.talvizo.psychology.utils.DownloadTestingDataUtils;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * There is all configuration of LineChart
 */

public class LineChartSet {
    LineChart chart;
    int entryCount;
    float maxValue;
    Map<String, Float> scores;

    public LineChartSet(LineChart chart, int range, float maxValue, Map<String, Float> scores) {
        this.chart = chart;
        // One point is plotted per map key.
        this.entryCount = scores.size();
        this.maxValue = maxValue;
        this.scores = scores;
    }

    /**
     * set LineChart dataSet
     *
     * @param count  int
     * @param maxVal float
     */
    private void setChartData(int count, float maxVal) {
        // Keys become the x labels; the y values are read after sorting in that same order, so
        // label i and point i refer to the same key.
        ArrayList<String> xLabels = new ArrayList<>(scores.keySet());
        DownloadTestingDataUtils.sortDates(xLabels);
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Float> yValues = new ArrayList<>();
        for (String key : xLabels) {
            yValues.add(scores.get(key));
        }


        for (int i = 0; i < count; i++) {
            // Each point's x index is its position in the sorted labels, which pairs it with
            // xLabels in LineData below; keys sorted as A, B with scores 40 and 60 give points (0,
            // 40) and (1, 60).
            entries.add(new Entry(yValues.get(i), i));
        }
        LineDataSet dataSet = new LineDataSet(entries, "DataSet 1");
        dataSet.setDrawCircles(false);
        dataSet.setColor(Color.rgb(31, 181, 165));
        dataSet.setCircleColor(Color.rgb(31, 181, 165));
        dataSet.setLineWidth(1.5f);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.argb(76, 31, 181, 165));

        ArrayList<LineDataSet> datas = new ArrayList<>();
        datas.add(dataSet);
        LineData data = new LineData(xLabels, datas);
        data.setValueTextSize(9f);
        data.setDrawValues(false);
        chart.setData(data);
    }

    /**
     * Touch follows curveAllowed, while dragging, scaling and pinch zoom stay off either way.
     */
    public LineChartSet configureChart(boolean curveAllowed) {
        //设置整个视图的描述文字
        chart.setDescription("");

        // enable touch gestures
        chart.setTouchEnabled(curveAllowed);

        // disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        chart.getLegend().setEnabled(false);
        //构建第一条限制线(横着的)
        LimitLine limitLine = new LimitLine(45.0f, "");
        limitLine.setLineWidth(1f);
        //设置虚线样式宽度
        limitLine.enableDashedLine(10f, 10f, 0f);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        limitLine.setLineColor(Color.argb(128, 247, 93, 137));

        //设置其他样式
        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(Color.rgb(136, 136, 136));

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.rgb(31, 181, 165));
        xAxis.setAxisLineWidth(1f);
        xAxis.setTextSize(8f);
        xAxis.setDrawGridLines(false);
        //得到左侧y轴 刻度信息
        YAxis leftAxis = chart.getAxisLeft();
        // Forces exactly six evenly spaced labels on a scale whose maximum is fixed at 100.
        leftAxis.setLabelCount(6, true);
        leftAxis.setAxisMaxValue(100f);
        leftAxis.setTextColor(Color.rgb(136, 136, 136));

        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(false);
        leftAxis.addLimitLine(limitLine);
        //设置立杠样式
        leftAxis.setAxisLineWidth(1f);
        leftAxis.setAxisLineColor(Color.rgb(31, 181, 165));

        //是否关闭右侧的y刻度
        chart.getAxisRight().setEnabled(false);

        // Data is set after the axes are styled and before invalidate, so the redraw shows both.
        setChartData(entryCount, maxValue);
        chart.setNoDataText("");
        //刷新
        chart.invalidate();
        return this;
    }

    public void setOnValueSelectListener(OnChartValueSelectedListener listener) {
        chart.setOnChartValueSelectedListener(listener);
    }

}

/*
 * Custom view that draws two live line charts, series 1 with hrvPaint and any other series number
 * with sclPaint. addPoint turns each (seconds, value) sample into a point at x = 0 and moves all
 * older points of that series right by a step proportional to the time since the previous sample,
 * with y scaled between a running min and max. A drop in seconds resets the series, and onDraw
 * joins consecutive points. Plot width and height are read from the canvas during each draw, so
 * samples added before the first draw are laid out with a size of 0.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.view.View;

import cn.talvizo.psychology.R;

import java.util.ArrayList;
import java.util.List;

public class DrawChart extends View {


    /**
     * Series 1 is drawn with hrvPaint and the other series with sclPaint.
     */
    Paint hrvPaint, sclPaint;
    private int plotHeight = 0;//显示绘制区域的高度
    private int plotWidth = 0;//显示绘制区域的宽度
    // 传入的数值,需要转换为Point 才能进行显示
    private float prevValue1 = 0;//上一个传入的 seconds 数值
    private float step1 = 0;// 每个点在x轴上的移动步长
    private int y1;//传入的 bpm 值对应的y轴坐标
    private double max1;//传入的最大bpm值
    private double min1;//传入的最小bpm值
    private double range1;// min 到 max 之间的取值范围
    private float delta1 = 0;//上一个数值与当前传入数值的 seconds 差值
    private float prevValue2 = 0;//上一个传入的 seconds 数值
    private float step2 = 0;// 每个点在x轴上的移动步长
    private int y2;//传入的 bpm 值对应的y轴坐标
    private double max2;//传入的最大bpm值
    private double min2;//传入的最小bpm值
    private double range2;// min 到 max 之间的取值范围
    private float delta2 = 0;//上一个数值与当前传入数值的 seconds 差值
    /**
     * MAX_SPAN seconds-units map to plotWidth + 60 pixels; delta is a float, so the division keeps
     * fractions.
     */
    private static int MAX_SPAN = 30000;// X轴显示的 seconds 跨度
    private List<Point> points1 = new ArrayList<Point>();
    private List<Integer> values1 = new ArrayList<Integer>();
    private List<Point> points2 = new ArrayList<Point>();
    private List<Integer> values2 = new ArrayList<Integer>();

    /**
     * These four are only loop temporaries for drawLines.
     */
    private Point firstStart;//第一条曲线的点连线起始点
    private Point firstEnd;//绘制第一条曲线的结束点
    private Point secondStart;//第二条曲线的连线起始点
    private Point secondEnd;//绘制第二条曲线的结束点

    public DrawChart(Context context) {
        super(context);
        hrvPaint = new Paint();
        hrvPaint.setColor(context.getResources().getColor(R.color.test_hrv));
        hrvPaint.setStrokeWidth(2);
        hrvPaint.setAntiAlias(true);
        sclPaint = new Paint();
        sclPaint.setColor(context.getResources().getColor(R.color.test_scl));
        sclPaint.setStrokeWidth(2);
        sclPaint.setAntiAlias(true);
    }

    /**
     * seconds 值重置，在测试结束后，再次重新开始测试的时候，seconds 变成0
     * 这时候需要将保存的 seconds 值、计算的参数全部清零
     */
    private void resetSeries1() {
        // Zeroing delta and the previous value makes the next sample act as the first of a new
        // run.
        points1.removeAll(points1);
        points1.clear();
        values1.remove(values1);
        values1.clear();

        delta1 = 0;
        prevValue1 = 0;
    }

    private void resetSeries2() {
        points2.removeAll(points2);
        points2.clear();
        values2.remove(values2);
        values2.clear();

        delta2 = 0;
        prevValue2 = 0;
    }

    /**
     * 绘制曲线图时，在onDraw方法中实现
     */
    private void drawCurves(Canvas canvas) {

        //设置抗锯齿
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // 绘制 hrv 和 scl 两条曲线
        if (points1.size() >= 2 || points2.size() >= 2) {
            // Runs when either series has at least two points; drawLines checks each series
            // itself.
            drawLines(canvas);
        }
    }

    /**
     * 连接
     */
    private void drawLines(Canvas canvas) {
        //连接第一条曲线的每一个点，形成曲线
        firstStart = new Point();
        firstEnd = new Point();
        secondStart = new Point();
        secondEnd = new Point();

        if (points1.size() > 1) {
            // Each pair of neighbours draws one segment, so n points give n - 1 segments.
            for (int i = 0; i < points1.size() - 1; i++) {
                firstStart = points1.get(i);
                firstEnd = points1.get(i + 1);
                canvas.drawLine(firstStart.x, firstStart.y, firstEnd.x, firstEnd.y, hrvPaint);
            }
        }
        //连接第二条曲线的每一个点，形成曲线
        if (points2.size() > 1) {
            for (int i = 0; i < points2.size() - 1; i++) {
                secondStart = points2.get(i);
                secondEnd = points2.get(i + 1);
                canvas.drawLine(secondStart.x, secondStart.y, secondEnd.x, secondEnd.y, sclPaint);
            }
        }
    }


    /**
     * 清空图表
     */
    public void clearChart() {
        resetSeries1();
        resetSeries2();
        invalidate();
    }

    /**
     * 添加一点
     */
    public void addPoint(int series, int seconds, double bpm) {
        // Negative seconds are dropped before touching either series.
        if (seconds < 0) {
            return;
        }
        Point point;

        if (series == 1) {// hrv series

            /**
             * seconds为采集曲线数值的时间点，当检测到seconds小于上一次的seconds，
             * 说明重新测试了，这个时候要重置 points1.
             */
            if (prevValue1 > seconds) {
                resetSeries1();
            }
            /**
             *  delta: 取当前seconds与上次seconds的差值，
             */
            if (delta1 == 0) {
                delta1 = seconds;
                prevValue1 = seconds;
            } else {
                delta1 = seconds - prevValue1;
                prevValue1 = seconds;
            }

            // 横坐标从 0 到 MAX_SPAN 对应绘制宽度加 60
            step1 = delta1 / MAX_SPAN * (plotWidth + 60);

            /**
             * 初始 values1 的 size=0 ，所以当增加数组后，
             * 当 values1.size() < 2 的时候，会执行第一个选择
             */
            values1.add((int) bpm);
            // The first value sets a band of ±20%, e.g. 80 gives min 64 and max 96.
            if (values1.size() < 2) {
                max1 = bpm * 1.2;
                min1 = bpm * 0.8;
                range1 = max1 - min1;
            } else if (values1.size() == 2) {
                max1 = (values1.get(0) > values1.get(1) ? values1.get(0) : values1.get(1)) * 1.2;
                min1 = (values1.get(0) < values1.get(1) ? values1.get(0) : values1.get(1)) * 0.8;
                range1 = max1 - min1;
            } else {
                // From the third value on, the band only widens: a value above max sets max to 1.2
                // times it, one below min sets min to 0.8 times it, and neither ever shrinks back.
                if (bpm > max1) {
                    max1 = bpm * 1.2;
                    range1 = max1 - min1;
                }

                if (bpm < min1) {
                    min1 = bpm * 0.8;
                    range1 = max1 - min1;
                }

                // 需要从队列中移除X轴最左边一点，否则传入的点会越来越多，显示会越来越密集
                if (points1.size() > 2 && points1.get(1).x > plotWidth) {
                    points1.remove(points1.get(0));
                }
            }

            // min1 maps to the bottom (plotHeight) and max1 to the top (0); e.g. min 64, max 96,
            // height 400 and value 80 give 400 - 400 * 16 / 32 = 200.
            y1 = (int) (plotHeight - plotHeight * (bpm - min1) / range1);

            //新增加一个点
            point = new Point(0, y1);
            // Older points shift by step1 before the new point is added at x = 0, so the newest
            // sample is always at the left edge.
            for (int i = 0; i < points1.size(); i++) {
                // 根据 step1 步长，更新 points1 中每一个点的坐标.
                points1.get(i).x += step1;
            }
            //加入新的点，后续根据step 刷新整条曲线图
            points1.add(point);

        } else { //SCL series

            // Any series number other than 1 runs the same steps on its own fields.
            if (prevValue2 > seconds) {
                resetSeries2();
            }

            if (delta2 == 0) {
                delta2 = seconds;
                prevValue2 = seconds;
            } else {
                delta2 = seconds - prevValue2;
                prevValue2 = seconds;
            }

            step2 = (delta2 / MAX_SPAN * (plotWidth + 60));

            values2.add((int) bpm);
            if (values2.size() < 2) {
                max2 = bpm * 1.2;
                min2 = bpm * 0.8;
                range2 = max2 - min2;
            } else if (values2.size() == 2) {
                max2 = (values2.get(0) > values2.get(1) ? values2.get(0) : values2.get(1)) * 1.2;
                min2 = (values2.get(0) < values2.get(1) ? values2.get(0) : values2.get(1)) * 0.8;
                range2 = max2 - min2;
            } else {
                if (bpm > max2) {
                    max2 = bpm * 1.2;
                    range2 = max2 - min2;
                }

                if (bpm < min2) {
                    min2 = bpm * 0.8;
                    range2 = max2 - min2;
                }

                if (points2.size() > 2 && points2.get(1).x > plotWidth) {
                    points2.remove(points2.get(0));
                }
            }

            y2 = (int) (plotHeight - plotHeight * (bpm - min2) / range2);

            point = new Point(0, y2);
            for (int i = 0; i < points2.size(); i++) {
                points2.get(i).x += step2;
            }

            points2.add(point);
        }
    }

    //画布的当前变化状态
    @Override
    protected void onDraw(Canvas canvas) {

        // The chart size is read after drawing, so new sizes take effect only for points added
        // later; 95% of the canvas is used.
        super.onDraw(canvas);

        //绘制曲线
        drawCurves(canvas);
        //在这里实时获取画布的高度和宽度（这里就是预留出曲线显示区域的方式）
        //留出0.05的刻度显示空间
        plotHeight = (int) (canvas.getHeight() * 0.95);
        plotWidth = (int) (canvas.getWidth() * 0.95);
    }

}

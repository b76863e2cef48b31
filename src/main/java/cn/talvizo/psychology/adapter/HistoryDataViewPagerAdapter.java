/*
 * Pager adapter that builds one page for each key of TestingResult.programs; each page has a
 * title, a line chart, a no-data image and a list backed by HistoryDataAdapter. instantiateItem
 * inflates a page, tags it with its index and fills it from the shared results list through
 * refreshPage. updateResults swaps in a new list and a target index, then reruns startUpdate on
 * the cached container. That call finds the child whose tag equals the index and refreshes only
 * that page. Because all pages read the same results field, a page built later shows whatever list
 * was given last.
 */
package cn.talvizo.psychology.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TestingResult;
import cn.talvizo.psychology.bean.HistoryDataDetail;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.utils.DownloadTestingDataUtils;
import cn.talvizo.psychology.view.DividerDecoration;
import cn.talvizo.psychology.view.LineChartSet;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryDataViewPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Shared by every page and sorted in place by refreshPage, so the caller's list is reordered
     * too.
     */
    ArrayList<TrainingResult> results;
    private ViewGroup container;
    /**
     * Index of the page that startUpdate refreshes; it stays 0 until updateResults sets it.
     */
    private int position;

    public HistoryDataViewPagerAdapter(ArrayList<TrainingResult> results, Context context) {
        this.results = results;

        this.context = context;
    }


    /**
     * Reads the adapter back from the page's RecyclerView, so HistoryDataAdapter must already be
     * attached, as instantiateItem does before calling this.
     */
    private void refreshPage(View view) {
        ImageView noDataView = (ImageView) view.findViewById(R.id.no_data);
        LineChart chart = (LineChart) view.findViewById(R.id.chart);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.history_data_list);
        HistoryDataAdapter adapter = (HistoryDataAdapter) recyclerView.getAdapter();
        if (results.size() != 0) {
            // Sorts by start time descending, newest first: start times 5 and 9 come out as 9 then
            // 5, and equal times compare as 0.
            Comparator comp = new Comparator() {
                @Override
                public int compare(Object o, Object t1) {
                    if (((TrainingResult) t1).getStartTime() < ((TrainingResult) o).getStartTime()) {
                        return -1;
                    } else if (((TrainingResult) t1).getStartTime() == ((TrainingResult) o).getStartTime()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            };
            Collections.sort(results, comp);
            Map groupResults = DownloadTestingDataUtils.groupByDate(results);
            DownloadTestingDataUtils.sortDates(new ArrayList(groupResults.keySet()));
            // Row details are built from the list after sorting, and the page's adapter is
            // refreshed with them.
            List<HistoryDataDetail> details = DownloadTestingDataUtils.toHistoryDetails(results);
            adapter.setItems(details);

            // The chart is rebuilt from per-date average scores computed from the same results.
            Map<String, Float> scores = DownloadTestingDataUtils.averageByDate(results);
            LineChartSet set = new LineChartSet(chart,6,100f,scores);
            set.configureChart(false);
            noDataView.setVisibility(View.GONE);
        } else {
            // With no results, the chart is configured with an empty map, the row list is reset
            // and the no-data image is shown.
            Map scores = new HashMap<String, Float>();
            LineChartSet set = new LineChartSet(chart,6,100f,scores);
            set.configureChart(false);
            adapter.setItems(DownloadTestingDataUtils.toHistoryDetails(results));
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The page count follows the number of program keys, not the size of results.
        return TestingResult.programs.keySet().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated with no parent; the view is added to the container by hand below and returned,
        // which isViewFromObject checks by identity.
        View view = View.inflate(context, R.layout.history_data_pager_layout, null);
        // The page index stored as the tag is what startUpdate matches against position with
        // equals, so values are compared and not object identity.
        view.setTag(new Integer(position));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.history_data_list);
        TextView title = (TextView) view.findViewById(R.id.result);
        ImageView noDataView = (ImageView) view.findViewById(R.id.no_data);
        LineChart chart = (LineChart) view.findViewById(R.id.chart);
        Map scores;
        LineChartSet set;
        scores = new HashMap<String, Float>();
        // Starts with an empty chart; refreshPage then fills it if results exist.
        set = new LineChartSet(chart,0,100f,scores);
        set.configureChart(false);
        // Page 0 is titled with the anxiety level; every other index, in either remaining branch,
        // gets the practice score title.
        if (position == 0) {
            title.setText(R.string.anxiety_level);
        } else if (position >= 1 && position < 7) {
            title.setText(R.string.practice_score);
        } else {
            title.setText(R.string.practice_score);
        }
        // The page index goes to the row adapter so page 0 rows open the test result screen and
        // the others open the training report.
        HistoryDataAdapter adapter = new HistoryDataAdapter(new ArrayList(), context, position);
        // Hidden at first; refreshPage decides whether it shows.
        noDataView.setVisibility(View.GONE);
        LinearLayoutManager manager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(manager);
        // add a divider decoration here
        DividerDecoration decoration = new DividerDecoration(context);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
        // Must run after setAdapter, since refreshPage fetches and casts the RecyclerView's
        // adapter.
        refreshPage(view);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        // Cached for updateResults.
        this.container = container;
        if (results == null) {
            results = new ArrayList<>();
        }
        View view = null;
        // Every child must carry an Integer tag, as instantiateItem sets, since getTag is called
        // without a null check.
        for (int i = 0, length = container.getChildCount(); i < length; i++) {
            if (container.getChildAt(i).getTag().equals(new Integer(position))) {
                view = container.getChildAt(i);
                break;
            }
        }
        // If the page for position is not among the container's children, nothing is refreshed
        // here; it is filled from the current results when instantiateItem builds it.
        if (view == null) {
            return;
        } else {
            refreshPage(view);
        }
    }

    /**
     * Replaces the shared list for all pages and records which page to refresh.
     */
    public void updateResults(ArrayList<TrainingResult> results, int position) {
        this.results = results;
        this.position = position;
        // Before the pager's first startUpdate no page exists yet; instantiateItem shows these.
        if (container != null) {
            this.startUpdate(container);
        }
    }
}

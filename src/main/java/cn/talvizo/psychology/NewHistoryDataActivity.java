/*
 * Shows finished training results per program, one ViewPager page each, with a horizontal strip of
 * titles above. For the selected page, loadLocalData reads stored results from the local database,
 * and fetchCloudData asks the server for rows since the last sync. The Otto handler for the reply
 * saves each row locally and adds finished ones to results. Both paths hand results to the pager
 * adapter along with selectedIndex. Per-page cloudLoaded and localLoaded flags stop repeat loads.
 * A page change, from the pager or the title strip, runs both loaders for the new page.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.talvizo.psychology.adapter.HistoryDataViewPagerAdapter;
import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.request.HistoryDataRequest2;
import cn.talvizo.psychology.network.request.HistoryDataResponse2;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.Util;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class NewHistoryDataActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

  @InjectView(R.id.toolbar) Toolbar toolbar;
  @InjectView(R.id.titles) RecyclerView titles;
  @InjectView(R.id.view_pager) ViewPager viewPager;

  /**
   * Shared by the title strip, the pager and both loaders. A response is filed under whatever page
   * is selected when it arrives, which is why the handler checks the program name.
   */
  int selectedIndex = 0;

  List<View> pagerViews;
  TitlesAdapter titlesAdapter;
  HistoryDataViewPagerAdapter pagerAdapter;

  /**
   * loadLocalData swaps in a new list for each page, and cloud responses append finished rows to
   * the current one.
   */
  private ArrayList<TrainingResult> results = new ArrayList<TrainingResult>();

  /**
   * One flag per program, indexed by page position. Positions must line up with
   * PSY_PROGRAM_NAMES and PSY_PROGRAM_TYPES_IDS.
   */
  private boolean[] cloudLoaded = new boolean[TestingResult.programs.keySet().size()];
  private boolean[] localLoaded = new boolean[TestingResult.programs.keySet().size()];

  private void initToolbar() {
    toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    toolbar.setTitle(R.string.history_report);
    toolbar.setNavigationIcon(R.drawable.left);
    toolbar.setBackgroundResource(R.color.main_color);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  private void initViews() {
    String[] titleNames = getResources().getStringArray(R.array.history_report_name);
    titlesAdapter = new TitlesAdapter(Arrays.asList(titleNames));
    LinearLayoutManager manager = new LinearLayoutManager(this);
    manager.setOrientation(LinearLayoutManager.HORIZONTAL);
    titles.setLayoutManager(manager);
    titles.setAdapter(titlesAdapter);
    pagerViews = new ArrayList<>();
    for (int i = 0; i < TestingResult.programs.size(); i++) {
      View pageView = View.inflate(this, R.layout.history_data_pager_layout, null);
      pagerViews.add(pageView);
    }
    pagerAdapter = new HistoryDataViewPagerAdapter(results, this);
    viewPager.setAdapter(pagerAdapter);
    // Keeps every program page alive off screen.
    viewPager.setOffscreenPageLimit(TestingResult.programs.size());
    viewPager.addOnPageChangeListener(this);
  }

  @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override public void onPageScrollStateChanged(int state) {

  }

  @Subscribe
  public void handleHistoryDataResponse(HistoryDataResponse2 response) {
    if (results == null) {
      results = new ArrayList<>();
    }

    if (response.errorCode == 200) {
      String[] programNames = TestingResult.PSY_PROGRAM_NAMES;
      // The sync time is saved on any 200 response, before the program check below.
      SPUtil.saveDataSyncTimeNow(this, programNames[selectedIndex]);
      ArrayList<TrainingResult> data = response.results;
      // Only responses with more than one row are checked. When the first row's program differs
      // from the selected one, the page is marked loaded and nothing is saved or shown.
      if (data.size() > 1) {
        String name = data.get(0).getProgramName();
        if (!(name != null && name.equals(programNames[selectedIndex]))) {
          //不是选中的模块
          cloudLoaded[selectedIndex] = true;
          dismissLoadingDialog();
          return;
        }
      }

      cloudLoaded[selectedIndex] = true;

      for (int i = 0; i < data.size(); i++) {
        TrainingResult trainingResult = data.get(i);
        TestingResult testingResult = new TestingResult();

        testingResult.setIsUpload(true);
        Log.v("NewHistoryDataActivity", "Get data " + i + ": " + new Date(trainingResult.getStartTime()) + " ts: " + trainingResult.getStartTime());
        testingResult.setTestingTime(new Date(trainingResult.getStartTime()));
        // The whole result is stored as JSON, which loadLocalData parses back with
        // parseTrainingResult.
        testingResult.setData(Util.Gsons.toJson(trainingResult));
        testingResult.setTestType(TestingResult.programs.get(trainingResult.getProgramName()));
        try {
          DatabaseManager.getInstance(NewHistoryDataActivity.this).saveResult(testingResult);
          // Every row is saved, but only rows with finish flag 1 are shown. A row whose save
          // throws is left out of the list too.
          if (trainingResult.getFinishFlag() == 1) {
            results.add(trainingResult);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      pagerAdapter.updateResults(results, selectedIndex);
    }
    dismissLoadingDialog();
  }

  @Override public void onPageSelected(int position) {
    // Local data loads before the cloud fetch. Each is a no-op once this page's cloud rows came.
    selectedIndex = position;
    loadLocalData();
    fetchCloudData();
    titles.scrollToPosition(position);
    titlesAdapter.notifyDataSetChanged();
  }

  public void fetchCloudData() {
    if (cloudLoaded[selectedIndex])
      return;
    long curTimestamp = new Date().getTime();
    String[] programNames = TestingResult.PSY_PROGRAM_NAMES;
    long lastUpdateTime = SPUtil.getDataSyncTime(this, programNames[selectedIndex]);
    // Converts milliseconds to whole days by integer division. A sync 2.5 days ago gives 216000000
    // / 24 / 3600 / 1000 = 2.
    long daysInterval = (curTimestamp - lastUpdateTime) / 24 / 3600 / 1000;
    Log.e("NewHistoryDataActivity", String.format("getCloudData >>  curTimestamp:: %d ,  lastUpdateTime:: %d    , daysInterval:: %d", curTimestamp, lastUpdateTime, daysInterval));
    HistoryDataRequest2 request = new HistoryDataRequest2();
    request.userId = TalvizoContext.getInstance().getUserId();
    request.programName = programNames[selectedIndex];

    // Asks for three rows per day since the last sync, capped at 120. Two days gives 6, forty or
    // more days gives 120, and under a day gives 0.
    request.rowCount = (int) Math.min(daysInterval * 3, 120);
    // The dialog is dismissed in handleHistoryDataResponse.
    showLoadingDialog();
    request.requestPlatform();
  }

  public void loadLocalData() {
    // Local rows are read again until this page's cloud rows have also arrived. Only both flags
    // together skip the load.
    if (localLoaded[selectedIndex] && cloudLoaded[selectedIndex])
      return;
    // A fresh list each time, so an earlier page's results are not carried over.
    results = new ArrayList<TrainingResult>();
    int[] programTypes = TestingResult.PSY_PROGRAM_TYPES_IDS;
    int programType = programTypes[selectedIndex];
    int limit = 30 * 1;
    // Reads at most 30 stored results of this program's type, passing the current time.
    List<TestingResult> localResults = DatabaseManager.getInstance(this).getSortedResultsByType(
        programType, new Date().getTime(),
        limit);
    Log.d("NewHistoryDataActivity", "getLocalData: ---> " + localResults.toString());
    TrainingResult trainingResult;
    TestingResult tr;
    for (int i = 0; i < localResults.size(); i++) {
      tr = localResults.get(i);
      try {
        trainingResult =
            HistoryDataRequest2.parseTrainingResult(new JSONObject(tr.getData()), false);
        // Only finished results are shown. A row whose JSON fails to parse is skipped by the
        // catch.
        if (trainingResult.getFinishFlag() == 1) {
          results.add(trainingResult);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    localLoaded[selectedIndex] = true;
    // Null on the first call from onCreate, where initViews then builds the adapter around this
    // list.
    if (pagerAdapter != null) {
      pagerAdapter.updateResults(results, selectedIndex);
    }
  }

  @Override public boolean navigateUpTo(Intent upIntent) {
    return super.navigateUpTo(upIntent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history_data);

    for (int i = 0; i < cloudLoaded.length; i++) {
      cloudLoaded[i] = false;
      localLoaded[i] = false;
    }

    initToolbar();
    // The local load runs before initViews, so the adapter is created with those results. The
    // cloud fetch for page 0 follows.
    loadLocalData();
    initViews();
    fetchCloudData();
  }

  public class TitlesAdapter extends RecyclerView.Adapter<TitlesAdapter.TitleViewHold> {

    List<String> titles;

    public TitlesAdapter(List<String> titles) {
      this.titles = titles;
    }

    @Override public int getItemCount() {
      return titles.size();
    }

    /**
     * A click moves the pager, whose onPageSelected does the loading. selectedIndex and the strip
     * are updated here as well.
     */
    @Override public void onBindViewHolder(TitleViewHold holder, final int position) {
      holder.titleText.setText(titles.get(position));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                      viewPager.setCurrentItem(position);
                      selectedIndex = position;
                      notifyDataSetChanged();
              }
      });
      // INVISIBLE keeps the icon's space, so titles do not shift.
      holder.selectedIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);
    }

    @Override public TitleViewHold onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return new TitleViewHold(LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.history_data_item, viewGroup, false));
    }

    public class TitleViewHold extends RecyclerView.ViewHolder {

      TextView titleText;
      ImageView selectedIcon;

      public TitleViewHold(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.name_txt);
        selectedIcon = (ImageView) itemView.findViewById(R.id.image);
      }
    }
  }
}

/*
 * Lists videos in two swipeable pages, with index 0 for the playVideos list and index 1 for
 * noticeVideos, under two tab headers. onCreate shows a loading dialog and sends
 * GetVideoListRequest. handleVideoList, an Otto subscriber, dismisses the dialog and on success
 * builds the ViewPager adapter. Tab taps and page swipes both end in updateTabState, so the
 * highlighted tab follows the visible page either way. A PlayVideoResponse on the bus opens
 * VideoPlayActivity, as in VideoDetailActivity.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.talvizo.psychology.adapter.VideoListAdapter;
import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.bean.Video;
import cn.talvizo.psychology.network.request.GetVideoListRequest;
import cn.talvizo.psychology.network.request.GetVideoListResponse;
import cn.talvizo.psychology.network.request.PlayVideoResponse;
import cn.talvizo.psychology.view.DividerDecoration;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class VideoListActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    @InjectView(R.id.vedioview_pager)
    ViewPager         viewPager;
    @InjectView(R.id.toolbar)
    private Toolbar   toolbar;
    @InjectView(R.id.play)
    RelativeLayout    playLayout;
    @InjectView(R.id.play_img)
    ImageView         playImg;
    @InjectView(R.id.play_txt)
    TextView          playTxt;
    @InjectView(R.id.fore_notice)
    RelativeLayout    foreNoticeLayout;
    @InjectView(R.id.fore_notice_img)
    ImageView         foreNoticeImg;
    @InjectView(R.id.fore_notice_txt)
    TextView          foreNoticeTxt;

    private void setupToolbar() {
        toolbar.setTitle(R.string.video_list);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundResource(R.color.main_color);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The activity itself handles both tab taps in onClick.
        playLayout.setOnClickListener(this);
        foreNoticeLayout.setOnClickListener(this);
    }

    /**
     * Position 0 highlights the play tab; any other position highlights the notice tab, which fits
     * the fixed count of two pages.
     */
    private void updateTabState(int position) {
        if (position == 0) {
            playTxt.setTextColor(getResources().getColor(R.color.main_color));
            playImg.setVisibility(View.VISIBLE);
            foreNoticeImg.setVisibility(View.INVISIBLE);
            foreNoticeTxt.setTextColor(getResources().getColor(R.color.remind_txt_gray));
        } else {
            foreNoticeTxt.setTextColor(getResources().getColor(R.color.main_color));
            foreNoticeImg.setVisibility(View.VISIBLE);
            playImg.setVisibility(View.INVISIBLE);
            playTxt.setTextColor(getResources().getColor(R.color.remind_txt_gray));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTabState(position);
    }

    @Subscribe
    public void handlePlayVideoResponse(PlayVideoResponse response) {
        // Unlike the detail screen, every result other than SUCCESS with code 200 is ignored,
        // including unexpected ones.
        switch (response.result) {
            case SUCCESS:
                if (response.errorCode == 200) {
                    Intent intent = new Intent(this, VideoPlayActivity.class);
                    intent.putExtra("url", response.url);
                    intent.putExtra("lib_id", response.libId);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void handleVideoList(GetVideoListResponse response) {
        // The dialog closes on every response, success or not, so a failed load leaves a pager
        // with no adapter instead of a spinner.
        dismissLoadingDialog();
        switch (response.result) {
            case SUCCESS:
                if (response.errorCode == 200) {
                    // Page order matters: position 0 gets playVideos and position 1 gets
                    // noticeVideos, matching the tab indexes in onClick and updateTabState.
                    List<List<Video>> list = new ArrayList<>();
                    list.add(response.playVideos);
                    list.add(response.noticeVideos);
                    VideoListViewPager videoListViewPager = new VideoListViewPager(list);
                    viewPager.setAdapter(videoListViewPager);
                    // A limit of 2 keeps both pages alive, so switching tabs does not rebuild a
                    // page's list.
                    viewPager.setOffscreenPageLimit(2);
                    // The listener is added only once the adapter exists, so page callbacks begin
                    // with the loaded data.
                    viewPager.addOnPageChangeListener(this);
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void onClick(View v) {
        // Sets the page and updates the tabs at once; onPageSelected then repeats the same update,
        // which changes nothing.
        switch (v.getId()) {
            case R.id.play:
                viewPager.setCurrentItem(0);
                updateTabState(0);
                break;
            case R.id.fore_notice:
                viewPager.setCurrentItem(1);
                updateTabState(1);
                break;
        }
    }

    /**
     * Adapter for the two list pages; each page is a freshly inflated RecyclerView layout.
     */
    public class VideoListViewPager extends PagerAdapter {

        List<List<Video>> pages = new ArrayList<>();

        public VideoListViewPager(List<List<Video>> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // Always two pages, matching the two lists built in handleVideoList; pages must hold
            // at least two entries.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(VideoListActivity.this, R.layout.video_list, null);
            RecyclerView recyclerView = view.findViewById(R.id.video_list);
            // The third argument is true only for the first page, the playVideos list.
            VideoListAdapter videoListAdapter = new VideoListAdapter(VideoListActivity.this, pages.get
                    (position), position == 0);
            recyclerView.addItemDecoration(new DividerDecoration(VideoListActivity.this));
            recyclerView.setLayoutManager(new LinearLayoutManager(VideoListActivity.this));
            recyclerView.setAdapter(videoListAdapter);
            // The view must be added to the container here; the pager does not add it itself.
            container.addView(view);
            return view;
        }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        setupToolbar();
        showLoadingDialog();
        GetVideoListRequest request = new GetVideoListRequest();
        request.request();
    }
}

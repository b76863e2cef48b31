/*
 * Shows one video's details from the Serializable "video" extra and lets a tap on its image
 * request playback. onCreate sets the layout, then the toolbar, then fills the views in
 * handleIntent. A tap sends a PlayVideoRequest for the video's id. The matching PlayVideoResponse
 * arrives through the Otto-subscribed handler, which opens VideoPlayActivity with the returned url
 * and lib_id.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.bean.Video;
import cn.talvizo.psychology.network.request.PlayVideoRequest;
import cn.talvizo.psychology.network.request.PlayVideoResponse;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class VideoDetailActivity extends BaseActivity {

    @InjectView(R.id.toolbar)
    Toolbar           toolbar;
    Video             video;
    @InjectView(R.id.video_img)
    ImageView         videoImg;
    @InjectView(R.id.name)
    TextView          videoName;
    @InjectView(R.id.director)
    TextView          director;
    @InjectView(R.id.play)
    ImageView         playImg;
    @InjectView(R.id.star)
    TextView          star;
    @InjectView(R.id.deadline)
    TextView          deadline;
    @InjectView(R.id.play_count)
    TextView          playCount;
    @InjectView(R.id.praise_count)
    TextView          praiseCount;
    @InjectView(R.id.type)
    TextView          type;
    @InjectView(R.id.describe)
    TextView          describe;
    boolean           autoPlay;

    private void handleIntent() {
        Intent intent = getIntent();
        // The "play" extra is false when absent and only controls whether the play icon is
        // visible.
        autoPlay = intent.getBooleanExtra("play", false);
        // The "video" extra is required: every view below is filled from it.
        video = (Video) getIntent().getSerializableExtra("video");
        // Picasso comes from the RoboGuice injector rather than a field, and loads the cover image
        // asynchronously into videoImg.
        Picasso picasso = RoboGuice.getInjector(this).getInstance(Picasso.class);
        picasso.load(video.getImg_url()).into(videoImg);
        videoName.setText(video.getName());
        director.setText("导演：" + video.getDirector());
        star.setText("主演：" + video.getStarring());
        deadline.setText("时间：" + video.getTime_end() + " 截止");
        playCount.setText("播放：" + video.getClick_cnt() + "次");
        praiseCount.setText( video.getPraise_cnt() + "次");
        StringBuilder stringBuilder = new StringBuilder("类型：");
        // Joins the types with "/" and then drops the last character: types ["A", "B"] give
        // "类型：A/B/", shown as "类型：A/B".
        for (String s : video.getType()) {
            stringBuilder.append(s).append("/");
        }
        // drop the trailing separator
        type.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
        if (TextUtils.isEmpty(video.getIntroduction())) {
            describe.setText("视频介绍：\n");
        } else {
            describe.setText("视频介绍：\n" + video.getIntroduction());
        }
        playImg.setVisibility(!autoPlay ? View.INVISIBLE : View.VISIBLE);
        videoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PlayVideoRequest(video.getId()).request();
            }
        });
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.video_detail);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        // The back arrow calls onBackPressed, so leaving follows the normal back behaviour.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Subscribe
    public void handlePlayVideoResponse(PlayVideoResponse response) {

        // Only SUCCESS with error code 200 opens the player; ERROR is ignored, and any other
        // result throws IllegalStateException.
        switch (response.result) {
            case SUCCESS:
                if (response.errorCode == 200) {
                    Intent intent = new Intent(this, VideoPlayActivity.class);
                    intent.putExtra("url", response.url);
                    intent.putExtra("lib_id", response.libId);
                    startActivity(intent);
                }
                break;
            case ERROR:
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + response.result);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes first because setupToolbar and handleIntent both use the injected views.
        setContentView(R.layout.activity_video_detail);
        setupToolbar();
        handleIntent();
    }
}

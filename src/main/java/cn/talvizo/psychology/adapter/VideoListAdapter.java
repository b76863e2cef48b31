/*
 * Binds Video objects to cards that show a thumbnail, name, description, play count, praise count
 * and deadline. Tapping the thumbnail sends a PlayVideoRequest for that video's id. Tapping the
 * detail area opens VideoDetailActivity with the video and the playable flag. The same flag shows
 * or hides the play icon on each card. The Picasso instance that loads thumbnails comes from the
 * RoboGuice injector for the row's context.
 */
package cn.talvizo.psychology.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.VideoDetailActivity;
import cn.talvizo.psychology.bean.Video;
import cn.talvizo.psychology.network.request.PlayVideoRequest;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoListHolder> {
    /**
     * The constructor replaces this initial list with the caller's list, held by reference; a null
     * list would fail in getItemCount.
     */
    List<Video> videos = new ArrayList<>();
    public Context context;
    boolean playable;

    public VideoListAdapter(Context context, List<Video> list, boolean playable) {
        this.context = context;
        this.videos = list;
        this.playable = playable;
    }


    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onBindViewHolder(VideoListHolder holder, int position) {
        final Video video = videos.get(position);
        // Picasso is fetched from the injector on each bind, keyed on the row view's context.
        Picasso picasso = RoboGuice.getInjector(holder.itemView.getContext()).getInstance(Picasso.class);
        picasso.load(video.getImg_url()).into(holder.thumbImage);
        holder.nameView.setText(video.getName());
        holder.describeView.setText(video.getIntroduction());
        // The click count is placed between a fixed prefix and suffix.
        holder.playCountView.setText("播放" + video.getClick_cnt() + "次");
        holder.deadlineView.setText(video.getTime_end());
        holder.thumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends the play request; nothing in this listener navigates or handles its
                // result.
                PlayVideoRequest request = new PlayVideoRequest(video.getId());
                request.request();
            }
        });
        holder.detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VideoDetailActivity.class);
                intent.putExtra("play", playable);
                // The Video object itself goes into the extras, together with the playable flag
                // read by the detail screen.
                intent.putExtra("video", video);
                context.startActivity(intent);
            }
        });
        holder.praiseCountView.setText(video.getPraise_cnt());
        // Shows the first ten characters of time_end with a fixed suffix, overwriting the text set
        // above; a time_end shorter than ten characters makes substring throw.
        holder.deadlineView.setText(video.getTime_end().substring(0, 10) + " 截止");
        // INVISIBLE rather than GONE keeps the icon's space, so the card layout is the same either
        // way.
        holder.playIcon.setVisibility(playable ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public VideoListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoListAdapter.VideoListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent,
                false));
    }

    /**
     * Looks up every card view once per created row so rebinding does not search the tree again.
     */
    public class VideoListHolder extends RecyclerView.ViewHolder {
        LinearLayout detailLayout;
        ImageView thumbImage;
        TextView nameView;
        TextView durationView;
        TextView describeView;
        TextView playCountView;
        TextView deadlineView;
        TextView praiseCountView;
        ImageView playIcon;

        public VideoListHolder(View itemView) {
            super(itemView);
            thumbImage = (ImageView) itemView.findViewById(R.id.thumb_img);
            nameView = (TextView) itemView.findViewById(R.id.name);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            describeView = (TextView) itemView.findViewById(R.id.describe);
            playCountView = (TextView) itemView.findViewById(R.id.play_count);
            deadlineView = (TextView) itemView.findViewById(R.id.deadline);
            praiseCountView = (TextView) itemView.findViewById(R.id.praise_count);
            playIcon = (ImageView) itemView.findViewById(R.id.play);
            detailLayout = (LinearLayout) itemView.findViewById(R.id.video_detail);
        }
    }
}

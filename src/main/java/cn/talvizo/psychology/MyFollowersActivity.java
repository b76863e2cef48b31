/*
 * Shows the user's followers and pending follow requests in a RecyclerView, and sends approve,
 * decline and remove actions. onCreate sends a FollowerRequest, and the Otto subscriber for its
 * response refills followerList, which the adapter reads directly. Row buttons send a
 * ReplyFollowerRequest or a RemoveFollowerRequest. When either reply carries errorCode 200, a new
 * FollowerRequest goes out, so the list is rebuilt from the server rather than edited locally.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.bean.FollowerInfo;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.FollowerRequest;
import cn.talvizo.psychology.network.request.FollowerResponse;
import cn.talvizo.psychology.network.request.RemoveFollowerRequest;
import cn.talvizo.psychology.network.request.RemoveFollowerResponse;
import cn.talvizo.psychology.network.request.ReplyFollowerRequest;
import cn.talvizo.psychology.network.request.ReplyFollowerResponse;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class MyFollowersActivity extends BaseActivity {

  @InjectView(R.id.toolbar) Toolbar toolbar;
  @InjectView(R.id.my_followers) RecyclerView followers;

  FollowerAdapter adapter;

  /**
   * Never reassigned. The adapter holds this same list, so every change must be made to it in
   * place.
   */
  ArrayList<FollowerInfo> followerList = new ArrayList<>();

  private void initToolbar() {
    toolbar.setTitle(R.string.my_followers);
    toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
    toolbar.setNavigationIcon(R.drawable.left);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  /**
   * Otto subscriber; only a successful errorCode 200 changes the list. The adapter keeps a reference to
   * followerList itself, so clearing and refilling it in place changes what the adapter shows.
   */
  @Subscribe public void handleFollowerResponse(FollowerResponse response) {
    if (response.result == BaseResponse.Result.SUCCESS && response.errorCode == 200) {
      followerList.clear();
      // A null followers field leaves the list empty after the clear above.
      if (response.followers != null) {
        followerList.addAll(response.followers);
        // The first response with followers builds the adapter around the already filled list, so
        // the return skips the notify. Later responses only notify the existing adapter.
        if (adapter == null) {
          adapter = new FollowerAdapter(followerList);
          followers.setLayoutManager(new LinearLayoutManager(MyFollowersActivity.this));
          followers.setAdapter(adapter);
          return;
        }
      }
      adapter.notifyDataSetChanged();
    }
  }

  @Subscribe public void handleRemoveFollowerResponse(RemoveFollowerResponse response) {
    // Only errorCode is checked here. Success fetches the full list again instead of dropping the
    // row locally.
    if (response.errorCode == 200) {
      new FollowerRequest().request();
    }
  }

  @Subscribe public void handleReplyFollowerResponse(ReplyFollowerResponse response) {
    // Approve and decline both end in the same reload.
    if (response.errorCode == 200) {
      new FollowerRequest().request();
    }
  }


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_followers);
    initToolbar();
    // The list stays empty until handleFollowerResponse runs.
    new FollowerRequest().request();
  }

  public class FollowerAdapter extends RecyclerView.Adapter<FollowerAdapter.FollowerViewHolder> {

    List<FollowerInfo> items;

    public FollowerAdapter(List<FollowerInfo> items) {
      this.items = items;
    }

    @Override public int getItemCount() {
      return items.size();
    }

    @Override public void onBindViewHolder(FollowerViewHolder holder, final int position) {
      // Stored so onClick can find this row's FollowerInfo. It is refreshed on each bind, since
      // holders are recycled.
      holder.position = position;
      // Type 0 is a pending request: the name gets a request suffix, approve and decline are
      // shown, and remove is hidden. Every other type is a follower with only the remove button.
      if (items.get(position).type == 0) {
        holder.nameText.setText(
            items.get(position).name + getResources().getString(R.string.follower_request));
        holder.requestLayout.setVisibility(View.VISIBLE);
        holder.removeButton.setVisibility(View.GONE);
      } else {
        holder.nameText.setText(items.get(position).name);
        holder.requestLayout.setVisibility(View.GONE);
        holder.removeButton.setVisibility(View.VISIBLE);
      }
      // Picasso is fetched from the RoboGuice injector on each bind. The placeholder shows until
      // the icon loads.
      Picasso picasso = RoboGuice.getInjector(MyFollowersActivity.this).getInstance(Picasso.class);
      picasso.load(items.get(position).iconUrl).placeholder(R.drawable.woman).into(holder.iconImage);
    }

    @Override public FollowerViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
      return new FollowerViewHolder(LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.follower_item, viewGroup, false));
    }

    /**
     * One listener serves all three buttons and picks the request by view id.
     */
    public class FollowerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public TextView nameText;
      public ImageView iconImage;
      public LinearLayout requestLayout;
      public Button approveButton;
      public Button declineButton;
      public Button removeButton;

      public int position;


      public FollowerViewHolder(View itemView) {
        super(itemView);
        nameText = (TextView) itemView.findViewById(R.id.follower_name);
        iconImage = (ImageView) itemView.findViewById(R.id.follower_icon);
        requestLayout = (LinearLayout) itemView.findViewById(R.id.follower_request_layout);
        approveButton = (Button) itemView.findViewById(R.id.follower_approve);
        declineButton = (Button) itemView.findViewById(R.id.follower_decline);
        removeButton = (Button) itemView.findViewById(R.id.follower_remove);
        approveButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
      }

      @Override public void onClick(View v) {
        FollowerInfo followerInfo = items.get(position);
        switch (v.getId()){
          case R.id.follower_approve:
            // The boolean is true for approve and false for decline. The reply comes back through
            // handleReplyFollowerResponse.
            new ReplyFollowerRequest(followerInfo.getUserId(), true).request();
            break;
          case R.id.follower_decline:
            new ReplyFollowerRequest(followerInfo.getUserId(), false).request();
            break;
          case R.id.follower_remove:
            // The reply arrives at handleRemoveFollowerResponse, which reloads the list.
            new RemoveFollowerRequest(followerInfo.getUserId()).request();
            break;
        }
      }
    }
  }
}

/*
 * Shows the user's profile as label and value rows loaded from the server. Tapping a row opens
 * UserEditActivity for that field, and the returned value is written into that row; the birthday
 * row opens a date picker on its own text view instead. When an edit reply succeeds, age is
 * recomputed from the birthday row and the engine user is reset. On back, a changed name is
 * returned to the caller.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.EditUserResponse;
import cn.talvizo.psychology.network.request.GetUserInfoRequest;
import cn.talvizo.psychology.network.request.GetUserInfoResponse;
import cn.talvizo.psychology.utils.DatePickDialogUtil;
import cn.talvizo.psychology.utils.ToastUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import roboguice.inject.InjectView;

public class UserSettingActivity extends BaseActivity {

  @InjectView(R.id.toolbar)
  Toolbar toolbar;
  @InjectView(R.id.user_info)
  RecyclerView userInfo;

  /**
   * Values in a fixed order, name, gender, birthday, phone, email, matching the label array by
   * index; null until user info arrives.
   */
  List<String> userInfoValues;
  /**
   * Name as loaded, compared on back to detect a rename.
   */
  String originalName = "";
  /**
   * Text view of the birthday row, set when that row is tapped; the edit handler reads the year
   * from it.
   */
  TextView birthdayView;
  String updatedValue;
  UserInfoAdapter adapter;
  /**
   * Row of the last tap; onActivityResult writes the returned value there.
   */
  int clickedIndex;
  /**
   * Birthday text from before the picker opened, restored if the server rejects the change.
   */
  String previousText;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_setting);

    initToolbar();

    new GetUserInfoRequest().request();
    showLoadingDialog();
  }

  private void initToolbar() {
    toolbar.setTitle(R.string.user_set);
    toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
    toolbar.setNavigationIcon(R.drawable.left);

    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UserSettingActivity.this.onBackPressed();
        UserSettingActivity.this.finish();
      }
    });
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only data is checked: UserEditActivity sets data only after a successful save, and leaving
    // it with back gives none.
    if (data != null) {
      userInfoValues.set(clickedIndex, data.getStringExtra("content"));
      adapter.notifyItemChanged(clickedIndex);
    }
  }

  /**
   * Needs birthdayView, which is set only after the birthday row has been tapped.
   */
  @Subscribe public void handleEditUserResponse(EditUserResponse response) {
    dismissLoadingDialog();
    if (response.result == BaseResponse.Result.SUCCESS && response.errorCode == 200) {
      ToastUtils.showMessage(this, "修改成功");

      //重新计算年龄
      int age = Calendar.getInstance().get(Calendar.YEAR);
      // Age is the current year minus the first four characters of the birthday text, so months
      // are ignored.
      int birthYear = Integer.valueOf(birthdayView.getText().toString().substring(0, 4));
      age -= birthYear;

      TalvizoContext.getInstance().setAge(age);

      String userId = TalvizoContext.getInstance().getUserId();
      boolean isMale = TextUtils.equals(TalvizoContext.getInstance().getGender(), "男");

      Engine.getInstance().setUser(userId, age, isMale);
    } else {
      ToastUtils.showMessage(this, response.errorMessage);
      // Undoes the picker's change to the row text.
      birthdayView.setText(previousText);
    }
  }

  @Subscribe public void handleGetUserInfoResponse(GetUserInfoResponse response) {
    dismissLoadingDialog();
    // Only code 200 builds the list and adapter.
    if (response.errorCode == 200) {
      userInfoValues = new ArrayList<>();
      userInfoValues.add(originalName = response.name);
      userInfoValues.add(response.gender);
      userInfoValues.add(response.birthday);
      userInfoValues.add(response.phoneNumber);
      userInfoValues.add(response.email);

      adapter = new UserInfoAdapter(userInfoValues);

      userInfo.setLayoutManager(new LinearLayoutManager(this));
      userInfo.setAdapter(adapter);
    } else {
      ToastUtils.showError(this, response.errorMessage);
    }
  }

  /**
   * Returns RESULT_OK with the name in "content" only when the name row differs from the loaded
   * name; other fields are not reported.
   */
  @Override public void onBackPressed() {
    if (userInfoValues != null) {
      updatedValue = userInfoValues.get(0);
      if (updatedValue != null && !updatedValue.equals(originalName)) {
        Intent intent = new Intent();
        intent.putExtra("content", updatedValue);
        setResult(Activity.RESULT_OK, intent);
      }
    }
    super.onBackPressed();
    this.finish();
  }

  public class UserInfoAdapter extends RecyclerView.Adapter<UserInfoAdapter.UserInfoViewHolder> {

    /**
     * Labels come from resources, and getItemCount uses their count, so values needs one entry per
     * label; each label is also sent to UserEditActivity as its field key.
     */
    List<String> labels = Arrays.asList(getResources().getStringArray(R.array.user_info));
    List<String> values;

    public UserInfoAdapter(List<String> values) {
      this.values = values;
    }

    @Override public UserInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_setting_item,
          parent, false);
      return new UserInfoViewHolder(view);
    }

    @Override public void onBindViewHolder(final UserInfoViewHolder holder, final int position) {
      holder.itemName.setText(labels.get(position));
      holder.itemContent.setText(values.get(position));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          clickedIndex = position;

          // Row 2 is the birthday, edited in place through a date picker instead of
          // UserEditActivity.
          if (position != 2) {
            Intent intent = new Intent(UserSettingActivity.this, UserEditActivity.class);
            intent.putExtra("from", labels.get(position));
            intent.putExtra("content", values.get(position));
            // The row position is the request code, but onActivityResult uses clickedIndex
            // instead.
            startActivityForResult(intent, position);
          } else {
            birthdayView = holder.itemContent;
            previousText = holder.itemContent.getText().toString();
            new DatePickDialogUtil(UserSettingActivity.this, previousText).showDatePickerDialog(
                holder.itemContent, true);
          }
        }
      });
    }

    @Override public int getItemCount() {
      return labels.size();
    }

    public class UserInfoViewHolder extends RecyclerView.ViewHolder {

      public TextView itemName;
      public TextView itemContent;

      public UserInfoViewHolder(View itemView) {
        super(itemView);
        itemName = (TextView) itemView.findViewById(R.id.item_name);
        itemContent = (TextView) itemView.findViewById(R.id.item_content);

      }
    }
  }
}

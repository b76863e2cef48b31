/*
 * Edits one user profile field, chosen by the label in the "from" extra, with its current value in
 * "content". The label picks the input, a text or number box or a gender radio group, and their
 * listeners keep newValue current. The save menu item validates the value and sends an
 * EditUserRequest. The reply, received by the subscribed handler, updates the in-memory and saved
 * profile, resets the engine after a gender change and returns the value to the caller in a
 * "content" extra.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.EditUserRequest;
import cn.talvizo.psychology.network.request.EditUserResponse;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.download.MailUtil;

import com.squareup.otto.Subscribe;

public class UserEditActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
    TextWatcher, View.OnClickListener {

  /**
   * Label from the caller; every switch here matches these exact strings, so callers must pass one
   * of them.
   */
  String fromKey;
  RadioGroup genderGroup;
  EditText editText;
  Toolbar toolbar;
  String originalContent;
  /**
   * Value to save, set by text edits or by the checked gender button.
   */
  String newValue;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_edit);

    fromKey = getIntent().getStringExtra("from");
    originalContent = getIntent().getStringExtra("content");
    // newValue is overwritten during setup: setText fires afterTextChanged, then checking a gender
    // button fires onCheckedChanged, so the shown gender is the value.
    newValue = fromKey;

    initViews();
    editText.setText(originalContent);

    setupInputByType();
  }

  private void initViews() {

    genderGroup = (RadioGroup) findViewById(R.id.choose_gender);
    editText = (EditText) findViewById(R.id.edit);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(fromKey);
    toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
    toolbar.setNavigationIcon(R.drawable.left);

    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UserEditActivity.this.onBackPressed();
        UserEditActivity.this.finish();
      }
    });

    editText.addTextChangedListener(this);
    editText.setOnClickListener(this);
  }

  /**
   * Shows the control for the field: text input for name and email, number input for phone, and
   * the gender group preset from the current value; the birthday label changes nothing.
   */
  private void setupInputByType() {
    //todo use consts
    switch (fromKey) {
      case "姓名":
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setVisibility(View.VISIBLE);
        break;
      case "性别":
        genderGroup.setOnCheckedChangeListener(this);
        genderGroup.setVisibility(View.VISIBLE);

        // Any value other than the man string, empty or null included, checks the woman button.
        if (TextUtils.equals(originalContent, getResources().getString(R.string.man))){
          ((RadioButton)genderGroup.findViewById(R.id.man)).setChecked(true);
        }
        else {
          ((RadioButton)genderGroup.findViewById(R.id.woman)).setChecked(true);
        }
        break;
      case "出生年月":
        break;
      case "手机号码":
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setVisibility(View.VISIBLE);
        break;
      case "邮箱":
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setVisibility(View.VISIBLE);
        break;
    }
  }

  @Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
    RadioButton radioButton = (RadioButton) radioGroup.findViewById(
        radioGroup.getCheckedRadioButtonId());
    // The saved gender is the button's shown text, which the response handler compares with the
    // male string.
    newValue = radioButton.getText().toString();
  }

  @Override protected void onResume() {
    super.onResume();

    if (editText != null){
      // Puts the caret after the preset text.
      editText.setSelection(editText.getText().toString().length());
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.save_menu, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.save) {
      EditUserRequest request = new EditUserRequest();
      // An empty value is sent as a single space.
      if (TextUtils.isEmpty(newValue)) {
        newValue = " ";
      }

      //todo use consts
      switch (fromKey) {
        case "姓名":
          request.name = newValue;
          break;
        case "性别":
          request.gender = newValue;
          break;
        case "出生年月":
          request.birthday = newValue;
          break;
        case "手机号码":
          request.phoneNum = newValue;
          // Phone numbers must be exactly 11 characters; a 10-digit entry shows a toast and sends
          // nothing.
          if (request.phoneNum.length() != 11) {
            Toast.makeText(this, R.string.hint_number_incorrect, Toast.LENGTH_SHORT).show();
            return super.onOptionsItemSelected(item);
          }
          break;
        case "邮箱":
          // An invalid email shows a toast and sends nothing.
          if (!MailUtil.isValidEmail(newValue)) {
            Toast.makeText(this, R.string.hint_mail_incorrect, Toast.LENGTH_SHORT).show();
            return super.onOptionsItemSelected(item);
          }
          request.email = newValue;
          break;
      }

      // The reply arrives later in handleEditUserResponse.
      request.request();
      showLoadingDialog();
    }

    return super.onOptionsItemSelected(item);
  }

  @Subscribe public void handleEditUserResponse(EditUserResponse response) {
    // Success needs both a SUCCESS result and code 200; otherwise the server message is shown and
    // the screen stays open.
    if (response.result == BaseResponse.Result.SUCCESS && response.errorCode == 200) {

      int result = -1;
      // Maps the label to a local update: name 0, gender 1, phone 2, email 3, birthday stays -1;
      // neither email nor birthday changes local state.
      switch (fromKey) {
        case "姓名":
          result = 0;
          break;
        case "性别":
          result = 1;
          break;
        case "出生年月":
          break;
        case "手机号码":
          result = 2;
          break;
        case "邮箱":
          result = 3;
          break;
      }

      switch (result) {
        case 0:
          TalvizoContext.getInstance().setName(newValue);
          SPUtil.saveName(this, newValue);
          break;
        case 1:
          TalvizoContext.getInstance().setGender(newValue);
          SPUtil.saveGender(this, newValue);
          break;
        case 2:
          TalvizoContext.getInstance().setPhoneNumber(newValue);
          SPUtil.saveUserPhone(this, newValue);
          break;
        case 3:
          break;
      }

      // The engine is reset with the gender read back from TalvizoContext, so this must follow
      // setGender.
      if (TextUtils.equals(fromKey, "性别")){
        String uid = TalvizoContext.getInstance().getUserId();
        int age = TalvizoContext.getInstance().getAge();
        boolean isMale = TextUtils.equals(TalvizoContext.getInstance().getGender(), "男");
        Engine.getInstance().setUser(uid, age, isMale);
      }

      // Returns the value with result code 1; UserSettingActivity reads only the data, not the
      // code.
      Intent intent = new Intent();
      intent.putExtra("content", newValue);
      setResult(1, intent);
      onBackPressed();
      finish();
    } else {
      ToastUtils.showError(this, response.errorMessage);
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.edit:
        if (TextUtils.equals(fromKey, "出生年月")){
          setupInputByType();
        }
        break;
    }
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override public void afterTextChanged(Editable s) {
    // Cleared text gives an empty value, which saving turns into a single space.
    if (!TextUtils.isEmpty(s)){
      newValue = s.toString();
    }
    else {
      newValue = "";
    }
  }
}

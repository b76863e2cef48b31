/*
 * Password reset screen. The user enters an 11-character phone number, asks for an SMS code, then
 * submits that code with a new password of at least 8 characters. Each request is sent with
 * request() while a loading dialog is shown. Its response arrives in a @Subscribe handler, which
 * dismisses the dialog and reacts to errorCode 200. Submitting is blocked until the agreement
 * checkbox is checked. The checkbox is checked here only when PrivacyActivity2, started with
 * request code 1999, has reported agreement to both the user agreement and the privacy policy.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.network.request.GetSmsCodeRequest;
import cn.talvizo.psychology.network.request.GetSmsCodeResponse;
import cn.talvizo.psychology.network.request.ResetPasswordRequest;
import cn.talvizo.psychology.network.request.ResetPasswordResponse;
import cn.talvizo.psychology.utils.PrivacyActivity2;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.UiUtils;

import com.squareup.otto.Subscribe;

import roboguice.inject.InjectView;

public class ForgetCodeActivity extends BaseActivity implements View.OnClickListener{
    @InjectView(R.id.layout)
    LinearLayout layout;
    @InjectView(R.id.get_identify_code)
    Button getIdentifyCode;
    @InjectView(R.id.identify_code)
    EditText identifyCode;
    @InjectView(R.id.new_code)
    EditText newCode;
    @InjectView(R.id.submit)
    Button submit;
    @InjectView(R.id.tel_num)
    EditText telNum;

    @InjectView(R.id.agreement_checkbox)
    AppCompatCheckBox cbAgreement;
    @InjectView(R.id.agreement_view)
    TextView tvAgreement;
    @InjectView(R.id.agreement_view2)
    TextView tvAgreement2;
    @InjectView(R.id.privacy_view)
    TextView tvPrivacy;
    @InjectView(R.id.privacy_view2)
    TextView tvPrivacy2;

    /**
     * Shared by the four agreement and privacy links. It maps the clicked view to a type and sends
     * need_agreen true, so the returned data can update the agreement state in onActivityResult. A
     * view outside the four ids would send an empty type.
     */
    private View.OnClickListener agreementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String type = "";
            switch (v.getId()) {
                case R.id.agreement_view:
                case R.id.agreement_view2: {
                    type = "agreement_user";
                    // 用户协议
                    break;
                }
                case R.id.privacy_view:
                case R.id.privacy_view2: {
                    type = "agreement_privacy";
                    break;
                }
            }
            Intent intent = new Intent(ForgetCodeActivity.this, PrivacyActivity2.class);
            intent.putExtra("type", type);
            intent.putExtra("need_agreen", true);
            startActivityForResult(intent, 1999);
        }
    };

    /**
     * Both flags start false. They change only through onActivityResult and are combined into the
     * checkbox state.
     */
    Boolean userAgreed = false, privacyAgreed = false;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Runs for 60 seconds with one tick per second. Each tick shows the whole seconds left, for
     * example 59980 ms shows 59. The button is disabled by the caller while the timer runs.
     * onFinish restores the original label and enables the button again, so a new code can be
     * requested.
     */
    private void startCountDown() {
        CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                getIdentifyCode.setText("(" + seconds + "s后)重新获取");
            }

            @Override
            public void onFinish() {
                getIdentifyCode.setText(R.string.identify_code);
                getIdentifyCode.setEnabled(true);
                cancel();
            }
        };
        countDownTimer.start();
    }
    private void initViews() {
        // Uses only the first four characters of the forget_code string as the title, so that
        // string must have at least four characters.
        toolbar.setTitle(getString(R.string.forget_code).substring(0, 4));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Taps on the input fields only move focus to them. A tap on the background layout hides
        // the soft keyboard.
        telNum.setOnClickListener(this);
        identifyCode.setOnClickListener(this);
        getIdentifyCode.setOnClickListener(this);
        newCode.setOnClickListener(this);
        submit.setOnClickListener(this);
        layout.setOnClickListener(this);

        // setFlags replaces the paint flags with the underline flag, which draws the four texts as
        // underlined links.
        tvAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAgreement.setOnClickListener(agreementClickListener);
        tvAgreement2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAgreement2.setOnClickListener(agreementClickListener);
        tvPrivacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacy.setOnClickListener(agreementClickListener);
        tvPrivacy2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacy2.setOnClickListener(agreementClickListener);
    }

    /**
     * SUCCESS with errorCode 200 disables the button and starts the 60-second countdown. SUCCESS
     * with any other code, or ERROR, shows the server's errorMessage. Any other result value only
     * dismisses the loading dialog.
     */
    @Subscribe
    public void handleGetIdentifyCodeResponse(GetSmsCodeResponse response) {
        dismissLoadingDialog();
        switch (response.result) {
            case SUCCESS: {
                if (response.errorCode == 200) {
                    getIdentifyCode.setEnabled(false);
                    startCountDown();
                } else {
                    ToastUtils.showShortText(this, response.errorMessage);
                }
                break;
            }
            case ERROR: {
                ToastUtils.showShortText(this, response.errorMessage);
                break;
            }
        }
    }

    @Subscribe
    public void handleResetPasswordResponse(ResetPasswordResponse response) {
        dismissLoadingDialog();
        switch (response.result) {
            case SUCCESS: {
                // A reset with code 200 leaves the screen through onBackPressed, then shows the
                // success toast. Other codes and ERROR show errorMessage and keep the user here.
                if (response.errorCode == 200) {
                    onBackPressed();
                    ToastUtils.showShortText(this, "重置成功");
                } else {
                    ToastUtils.showShortText(this, response.errorMessage);
                }
                break;
            }
            case ERROR: {
                ToastUtils.showShortText(this, response.errorMessage);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 1999 that carry data are used. The agreement state changes only
        // when the data echoes need_agreen true, and the type decides which flag isAgreed
        // overwrites.
        if (requestCode == 1999 && data != null) {
            String type = data.getStringExtra("type");
            boolean needAgreen = data.getBooleanExtra("need_agreen", false);
            boolean isAgreed = data.getBooleanExtra("is_agreed", false);
            if (needAgreen) {
                switch (type) {
                    case "agreement_user": {
                        userAgreed = isAgreed;
                        break;
                    }
                    case "agreement_privacy": {
                        privacyAgreed = isAgreed;
                        break;
                    }
                }
                // The box is checked only when both flags are true. For example, user agreement
                // accepted but privacy not yet accepted leaves it unchecked.
                cbAgreement.setChecked(privacyAgreed && userAgreed);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tel_num: {
                telNum.requestFocus();
                break;
            }
            case R.id.identify_code: {
                identifyCode.requestFocus();
                break;
            }
            case R.id.get_identify_code: {
                // Only the length of the phone text is checked. Any text that is not exactly 11
                // characters is rejected before a request is sent.
                if (telNum.getText().length() != 11) {
                    ToastUtils.showShortText(this, "手机号输入不正确，请重新输入");
                    break;
                }
                GetSmsCodeRequest getSmsCodeRequest = new GetSmsCodeRequest();
                getSmsCodeRequest.phone = telNum.getText().toString();
                getSmsCodeRequest.request();
                // The loading dialog stays up until handleGetIdentifyCodeResponse dismisses it.
                showLoadingDialog();
                break;
            }
            case R.id.new_code: {
                newCode.requestFocus();
                break;
            }
            case R.id.submit: {
                // The hint names only the documents not yet agreed. With neither agreed it lists
                // both joined by 和. With only privacy missing it lists just 《隐私政策》. If both flags
                // are true but the box was unchecked by hand, the hint is the prefix alone.
                if(!cbAgreement.isChecked()){
                    String tips = "请先行阅读并同意";
                    if (!userAgreed){
                        tips += "《用户协议》";
                    }
                    if (!privacyAgreed){
                        if (!userAgreed) {
                            tips += "和";
                        }
                        tips += "《隐私政策》";
                    }
                    ToastUtils.showShortText(this, tips);
                    return;
                }

                // New passwords shorter than 8 characters are rejected locally. The SMS code is
                // not checked here and is sent as typed.
                if (newCode.getText().length() < 8) {
                    ToastUtils.showShortText(this, "输入8位及以上密码");
                    break;
                }
                ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest();
                resetPasswordRequest.phone = telNum.getText().toString();
                resetPasswordRequest.code = identifyCode.getText().toString();
                resetPasswordRequest.password = newCode.getText().toString();
                resetPasswordRequest.request();
                showLoadingDialog();
                break;
            }
            case R.id.layout: {
                UiUtils.hideSoftInput(this);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_code);
        initViews();
    }

    /**
     * Opens the privacy screen without type or need_agreen extras. onActivityResult changes the
     * agreement state only if the returned data itself carries need_agreen true.
     */
    public void onForgetCodePrivacyClick(View view) {
        Intent intent = new Intent(this, PrivacyActivity2.class);
        startActivityForResult(intent, 1999);
    }
}

/*
 * The form is checked and sent as a LoginRequest. The reply comes back as a LoginResponse event to
 * handleLoginResponse, which stores the session and opens NewMainActivity on success. The
 * agreement links open PrivacyActivity2 for a result with request code 1999, and the two flags
 * userAgreed and privacyAgreed carry what was accepted between those trips. The loading dialog is
 * shown right after sending and closed by whichever response arrives.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.network.request.LoginRequest;
import cn.talvizo.psychology.network.request.LoginResponse;
import cn.talvizo.psychology.utils.ActivityCollector;
import cn.talvizo.psychology.utils.PrivacyActivity2;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.UiUtils;

import com.squareup.otto.Subscribe;

import roboguice.inject.InjectView;

/**
 * Login with username and password. A session restored at start-up skips the form and goes
 * straight to the main screen. Logging in needs the agreement checkbox checked, which
 * onActivityResult sets only when both the user agreement and the privacy policy were accepted.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.root_layout)
    RelativeLayout rootLayout;
    @InjectView(R.id.linear_layout)
    LinearLayout linearLayout;
    @InjectView(R.id.logo)
    ImageView logo;
    @InjectView(R.id.user_name)
    EditText userName;
    @InjectView(R.id.password)
    EditText password;
    @InjectView(R.id.clear_user_name)
    ImageView clearUserName;
    @InjectView(R.id.clear_password)
    ImageView clearPassword;
    @InjectView(R.id.login_btn)
    Button loginBtn;
    @InjectView(R.id.register)
    TextView register;
    @InjectView(R.id.forget_code)
    TextView forgetCode;
    @InjectView(R.id.tv_version_code)
    TextView tvVersionCode;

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
     * Shared by all four agreement links. The two views of each kind open the same page.
     */
    private View.OnClickListener agreementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other view leaves type empty, and onActivityResult then matches neither flag.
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
            Intent intent = new Intent(LoginActivity.this, PrivacyActivity2.class);
            intent.putExtra("type", type);
            // need_agreen asks the page to let the user accept. onActivityResult acts only if the
            // page sends it back as true.
            intent.putExtra("need_agreen", true);
            // Request code 1999 is checked in onActivityResult.
            startActivityForResult(intent, 1999);
        }
    };

    /**
     * Boxed Booleans, both false until a page reports back. Each one is overwritten by every
     * result for its own type, so declining later clears it again.
     */
    Boolean userAgreed = false, privacyAgreed = false;

    /**
     * Must run after setContentView, since it uses the injected views.
     */
    private void initViews() {
        tvVersionCode.setText(getVersionName());

        rootLayout.setOnClickListener(this);
        linearLayout.setOnClickListener(this);
        clearUserName.setOnClickListener(this);
        clearPassword.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        register.setOnClickListener(this);
        forgetCode.setOnClickListener(this);

        // setFlags replaces all paint flags with the underline flag rather than adding it.
        tvAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAgreement.setOnClickListener(agreementClickListener);
        tvAgreement2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAgreement2.setOnClickListener(agreementClickListener);
        tvPrivacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacy.setOnClickListener(agreementClickListener);
        tvPrivacy2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacy2.setOnClickListener(agreementClickListener);
    }

    private String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName is prefixed with V. If the package lookup fails, the label gets an empty
            // string.
            return "V" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void startMainActivity(boolean newLogin) {
        Intent intent = new Intent(this, NewMainActivity.class);
        // true after a fresh login, false when a restored session skips the form.
        intent.putExtra("is_new_login_user", newLogin);
        startActivity(intent);
        // Finishing keeps Back on the main screen from returning to the login form.
        finish();
    }

    /**
     * Builds the toast from the missing agreements, e.g. both missing gives
     * 请先行阅读并同意《用户协议》和《隐私政策》.
     */
    private void login() {
        // Checks run in the order agreement, user name, password. The first failure stops the call
        // with a toast.
        if (!cbAgreement.isChecked()) {
            String tips = "请先行阅读并同意";
            if (!userAgreed) {
                tips += "《用户协议》";
            }
            if (!privacyAgreed) {
                // 和 is added only when both are missing; with just the privacy policy missing, the
                // text ends in 《隐私政策》 alone. If both flags are true while the box is unchecked,
                // only the prefix is shown.
                if (!userAgreed) {
                    tips += "和";
                }
                tips += "《隐私政策》";
            }
            ToastUtils.showShortText(this, tips);
            return;
        }
        // Only emptiness is tested. Blanks count as input, and both fields are sent untrimmed.
        if (TextUtils.isEmpty(userName.getText())) {
            ToastUtils.showShortRes(this, R.string.user_name_empty);
            userName.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password.getText())) {
            ToastUtils.showShortRes(this, R.string.password_empty);
            password.requestFocus();
            return;
        }
        LoginRequest loginRequest = new LoginRequest();
        // The raw text of both fields is copied into the request object before request() is
        // called.
        loginRequest.username = userName.getText().toString();
        loginRequest.password = password.getText().toString();
        // The reply is handled asynchronously in handleLoginResponse, so the dialog shown next is
        // dismissed there.
        loginRequest.request();
        showLoadingDialog();
    }

    /**
     * On errorCode 200 the session is kept by TalvizoContext.login. Any other code only shows the
     * message; the loading dialog is dismissed either way.
     */
    @Subscribe
    public void handleLoginResponse(LoginResponse response) {
        dismissLoadingDialog();
        // A result other than SUCCESS and ERROR only dismisses the dialog.
        switch (response.result) {
            case SUCCESS: {
                if (response.errorCode == 200) {
                    TalvizoContext.getInstance().login(response);
                    startMainActivity(true);
                } else {
                    // A SUCCESS result with any code but 200 shows the errorMessage as it came.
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
        // type picks which flag is updated. The checkbox is checked only when both flags are true.
        // Leaving the agreement page with Back returns no data.
        if (requestCode == 1999 && data != null) {
            String type = data.getStringExtra("type");
            // Both need_agreen and type must come back in the result. A missing need_agreen counts
            // as false, and then nothing changes.
            boolean needAgreen = data.getBooleanExtra("need_agreen", false);
            // A missing is_agreed reads as false and clears the flag for that type.
            boolean isAgreed = data.getBooleanExtra("is_agreed", false);
            if (needAgreen && type != null) {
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
                // An unknown type changes no flag, but the box is still reset from the two flags.
                cbAgreement.setChecked(privacyAgreed && userAgreed);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_user_name: {
                userName.setText("");
                break;
            }
            case R.id.clear_password: {
                password.setText("");
                break;
            }
            case R.id.login_btn: {
                login();
                break;
            }
            case R.id.register: {
                // Register and password reset open over this screen without finishing it.
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            }
            case R.id.forget_code: {
                startActivity(new Intent(this, ForgetCodeActivity.class));
                break;
            }
            // Tapping the background closes the soft keyboard.
            case R.id.root_layout:
            case R.id.linear_layout: {
                UiUtils.hideSoftInput(this);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that the finishAll after a registration closes this screen too.
        ActivityCollector.addActivity(this);
        // The collector entry is added before this early exit, so the removal in onDestroy always
        // has a matching add.
        if (TalvizoContext.getInstance().getLoggedIn()) {
            // A session restored by TalvizoApplication needs no login.
            startMainActivity(false);
            return;
        }
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Matches the add in onCreate, including when the screen finished early.
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}

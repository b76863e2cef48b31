/*
 * Runs account cancellation in two steps, each a fragment placed in one container. The first step
 * takes a phone number and asks for an SMS code; the confirm step submits the cancellation.
 * requestSmsCode and submitUnsubscribe send the requests, and the @Subscribe methods take the Otto
 * responses. Those responses drive the code button's 60-second countdown or, on success, log the
 * user out and open LoginActivity. The TalvizoContext singleton holds the cancellation code
 * between the request and the submit.
 */
package cn.talvizo.psychology.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.talvizo.psychology.LoginActivity;
import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.network.request.GetSmsCodeResponse;
import cn.talvizo.psychology.network.request.GetUnsubscribeSmsCodeRequest;
import cn.talvizo.psychology.network.request.UnsubscribeRequest;
import cn.talvizo.psychology.network.request.UnsubscribeResponse;

import com.squareup.otto.Subscribe;

public class UnsubscribeActivity extends BaseActivity {

    public Toolbar toolbar;
    private Handler handler;
    /**
     * After recreation these fields are looked up by the tags "Unsubscribe" and "second_step", so
     * any transaction adding the fragments must use those tags.
     */
    public UnsubscribeFirstStepFragment firstStepFragment;
    public UnsubscribeAffirmFragment affirmFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsubscribe);

        // Fragments are created and added only on a first launch. After recreation the fragment
        // manager restores them, and these fields take the restored ones (the affirm step is made
        // anew when it was not reached).
        if (savedInstanceState == null) {
            firstStepFragment = new UnsubscribeFirstStepFragment();
            affirmFragment = new UnsubscribeAffirmFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment, firstStepFragment, "Unsubscribe");
            ft.commit();
        } else {
            firstStepFragment = (UnsubscribeFirstStepFragment) getSupportFragmentManager().findFragmentByTag("Unsubscribe");
            affirmFragment = (UnsubscribeAffirmFragment) getSupportFragmentManager().findFragmentByTag("second_step");
            if (affirmFragment == null) {
                affirmFragment = new UnsubscribeAffirmFragment();
            }
        }
        initToolbar();
        handler = new Handler();
    }

    private void startCountdown() {
        // Counts 60 s in 1 s ticks. The code button was disabled by handleGetIdentifyCodeResponse
        // and is enabled again only in onFinish.
        new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds by truncation: 59400 ms left shows "(59s后)重新获取".
                int time = (int)(millisUntilFinished / 1000);
                firstStepFragment.getIdentifyCodeButton().
                        setText("(" +time+ "s后)重新获取");
            }

            @Override
            public void onFinish() {
                firstStepFragment.getIdentifyCodeButton().setText(R.string.identify_code);
                firstStepFragment.getIdentifyCodeButton().setEnabled(true);
                cancel();
            }
        }.start();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitle(R.string.unsubscribe);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        setSupportActionBar(toolbar);//将toolbar设置给activity

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tapping the root layout view hides the soft keyboard.
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideKeyboard(UnsubscribeActivity.this);
            }
        });
    }

    @Subscribe
    public void handleGetIdentifyCodeResponse(GetSmsCodeResponse response) {
        // The loading dialog shown by requestSmsCode is dismissed for every response, before the
        // result is checked.
        dismissLoadingDialog();
        switch (response.result) {
            case SUCCESS:
                // A SUCCESS result still needs errorCode 200. Any other code shows the server
                // message and leaves the button enabled for another try.
                if (response.errorCode == 200) {
                    firstStepFragment.getIdentifyCodeButton().setEnabled(false);
                    startCountdown();
                } else {
                    ToastUtils.showShortText(this, response.errorMessage);
                }
                break;
            case ERROR:
                ToastUtils.showShortText(this, response.errorMessage);
                break;
        }
    }

    @Subscribe
    public void handleUnsubscribeResponse(UnsubscribeResponse response) {
        // Only 200 changes state. 404, 303 and 302 are just logged, and any other code is ignored
        // without feedback.
        switch (response.errorCode) {
            case 200:
                Log.i("UnsubscribeActivity", "注销成功,退出登录信息.  Message >>" + response.errorMessage);
                // 退出登录状态信息
                if (TalvizoContext.getInstance().getLoggedIn()) {
                    TalvizoContext.getInstance().setLoggedIn(false);
                    DatabaseManager.getInstance(this).clearInstance();
                    TalvizoContext.getInstance().logout();
                    this.finish();
                }

                Intent intent = new Intent(this, LoginActivity.class);
                this.startActivity(intent);

                break;
            case 404:
                Log.e("UnsubscribeActivity", "注销失败, Error Message >>" + response.errorMessage);
                break;
            case 303:
                Log.e("UnsubscribeActivity", "注销失败, Error Message >>" + response.errorMessage);
                break;
            case 302:
                Log.e("UnsubscribeActivity", "注销失败, Error Message >>" + response.errorMessage);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any callbacks still queued on the handler so none run against a destroyed
        // activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    public void onClickListener(View v) {
        // Passing need_agreen as false makes PrivacyActivity2 show only a 关闭 button. Request code
        // 1999 is the same number that screen returns as its result code.
        Intent intent = new Intent(this, PrivacyActivity2.class);
        intent.putExtra("type", "unsubscribe_view");
        intent.putExtra("need_agreen", false );
        this.startActivityForResult(intent, 1999);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void requestSmsCode() {
        // Only the length is checked: exactly 11 characters passes, and 10 characters show the
        // toast and send nothing.
        if (firstStepFragment.getTelephoneNumber().length() != 11) {
            ToastUtils.showShortText(this, "手机号输入不正确，请重新输入");
            return;
        }
        GetUnsubscribeSmsCodeRequest request = new GetUnsubscribeSmsCodeRequest();
        request.phone = firstStepFragment.getTelephoneNumber();
        request.request();

        // The stored code is set to -1 right after the request is sent, replacing any code from an
        // earlier attempt. The loading dialog stays up until handleGetIdentifyCodeResponse
        // dismisses it.
        TalvizoContext.getInstance().setUnsubscribeCode(-1);
        showLoadingDialog();
    }

    public void submitUnsubscribe() {
        UnsubscribeRequest request = new UnsubscribeRequest();
        request.username = TalvizoContext.getInstance().getUsername();
        // String.valueOf turns the int into text: 4821 becomes "4821", and the -1 set by
        // requestSmsCode is sent as "-1".
        int code = TalvizoContext.getInstance().getUnsubscribeCode();
        request.code = String.valueOf(code);
        request.request();
    }
}

/*
 * Shows one of three agreement texts, picked by the "type" extra, and sets up its buttons from the
 * "need_agreen" extra. When that flag is true the screen offers 同意 and 不同意; otherwise it offers a
 * single 关闭 button. Either button calls finishWithResult. That method returns the same type and
 * flag, plus "is_agreed", under result code 1999 and closes the activity.
 */
package cn.talvizo.psychology.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.talvizo.psychology.R;

/*
 * 根据传入的 type 显示用户协议、隐私保护协议或注销协议,
 * 并通过 setResult 返回用户是否同意
 */
public class PrivacyActivity2 extends AppCompatActivity implements View.OnClickListener {
    TextView titleView;
    TextView contentView;
    Button agreeButton;
    Button rejectButton;
    /**
     * Read from the launching intent in onCreate and sent back unchanged in the result; stays null
     * when the caller gave no type extra.
     */
    private String type = null;
    /**
     * False unless the caller passes "need_agreen" as true; it decides whether the agree button is
     * shown and how the reject button is labelled.
     */
    private Boolean needAgree = false;
    @Override
    public void onClick(View view) {
        // Agree returns is_agreed=true. Reject, which is labelled 关闭 when no agreement is needed,
        // returns false. Clicks from any other view id do nothing.
        switch (view.getId()) {
            case R.id.btn_agree_privacy:
                {
                    finishWithResult(true);
                }
                break;
            case R.id.btn_reject_privacy:
                {
                    finishWithResult(false);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Callers reading this result get result code 1999, not RESULT_OK. The data carries the
     * original type and need flag, so one handler can tell which agreement was answered.
     */
    private  void  finishWithResult(boolean isAgree){
        Intent intent = new Intent();
       intent.putExtra("type", type);
       intent.putExtra("need_agreen", needAgree);
       intent.putExtra("is_agreed",isAgree);
       {
           setResult(1999, intent);
           finish();
       }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_activity2);
        agreeButton = (Button) findViewById(R.id.btn_agree_privacy);
        rejectButton = (Button) findViewById(R.id.btn_reject_privacy);
        titleView = (TextView) findViewById(R.id.privacy_title);
        contentView = (TextView) findViewById(R.id.privacy_contents);
        agreeButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        //just initiate it,
        agreeButton.setVisibility(View.INVISIBLE);
         type = getIntent().getStringExtra("type");
         needAgree =  getIntent().getBooleanExtra("need_agreen", false);
        Log.d("PrivacyActivity2", "type_intentdata ==" + type + "isneed_agreen == " + needAgree );
        // A null or empty type skips all labelling and text below. The layout's default texts
        // stay, and the agree button stays hidden as set just above.
        if (type != null && !type.isEmpty()) {
            if (!needAgree) {
                agreeButton.setVisibility(View.INVISIBLE);
                rejectButton.setText("关闭");
            } else {
                agreeButton.setVisibility(View.VISIBLE);
                agreeButton.setText("同意");
                rejectButton.setText("不同意");
            }
            // An unrecognised type still gets the button labels set above, but keeps the layout's
            // own title and content text.
            switch (type) {
               case "agreement_user":
               {
                   titleView.setText(R.string.user_agreement_title);
                   contentView.setText(R.string.user_agreement_content);
               }
               break;
               case "agreement_privacy":
               {
                   titleView.setText(R.string.privacy_provision_title);
                   contentView.setText(R.string.privacy_provision_content);
               }
               break;
               case "unsubscribe_view":
               {
                   titleView.setText(R.string.cancellation_agreement_title);
                   contentView.setText(R.string.cancellation_agreement_content);
               }
               break;
               default:break;
           }
        }
    }
}

/*
 * Fragment for the first step of account cancellation, where the user enters an SMS code. It must
 * be attached to an UnsubscribeActivity, which it casts in onAttach. It uses that activity to
 * request the code and to swap in the activity's affirmFragment. Views are looked up in
 * onViewCreated, and both buttons route through onClick. On submit, the entered code is checked
 * against the code held in the TalvizoContext singleton, where -1 means no code has been requested
 * yet.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TalvizoContext;

import roboguice.inject.InjectView;

/**
 * 注销第一步短信验证的Fragment
 */
public class UnsubscribeFirstStepFragment extends Fragment implements View.OnClickListener {

    @InjectView(R.id.getidentify_code)
    Button button_GetIdentifyCode = null;
    @InjectView(R.id.bt_submit)
    Button button_NextStep = null;
    @InjectView(R.id.identify_code)
    public   EditText identify_code = null;
    @InjectView(R.id.telephone_number)
    public EditText telephoneNumber = null;

    public Button getIdentifyCodeButton() {
        return this.button_GetIdentifyCode;
    }
    public String getIdentifyCode()
    {
        return identify_code.getText().toString();
    }
    public String getTelephoneNumber()
    {
        return telephoneNumber.getText().toString();
    }

    private UnsubscribeActivity activity = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an UnsubscribeActivity, or this cast throws ClassCastException. The
        // stored reference is the only link onClick uses.
        activity = (UnsubscribeActivity)context;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before attachment are ignored.
        if (null == activity)
            return;
        switch (v.getId()) {
            case R.id.getidentify_code:
                activity.requestSmsCode();
                break;
            case R.id.bt_submit:
                if (TalvizoContext.getInstance().getUnsubscribeCode() == -1 )
                {
                    Toast.makeText(activity, "请先获取验证码", Toast.LENGTH_SHORT).show();
                    return ;
                }
                if (this.getIdentifyCode().isEmpty())
                {
                    Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return ;
                }
                // Codes shorter than 4 characters are rejected before parsing; for example, "12"
                // shows the incomplete-code toast.
                if (!this.getIdentifyCode().isEmpty() && this.getIdentifyCode().length() < 4)
                {
                    Toast.makeText(activity, "请核对验证码并输入完整", Toast.LENGTH_SHORT).show();
                    return ;
                }
                Log.d("UNCODE", "checking identify code");
                // The comparison is numeric, so leading zeros in the input are ignored: "0123"
                // matches a stored 123.
                if ( TalvizoContext.getInstance().getUnsubscribeCode() != Integer.parseInt(this.getIdentifyCode()))
                {
                    Toast.makeText(activity, "验证码不对，请核对", Toast.LENGTH_SHORT).show();
                    return ;
                }
                // Replaces the content of R.id.fragment with the activity's second-step fragment
                // under the tag "second_step". It also adds the change to the back stack, so Back
                // returns to this step.
                activity.getSupportFragmentManager().beginTransaction().replace(cn.talvizo.psychology.R.id.fragment, activity.affirmFragment, "second_step").addToBackStack(null).commit();
                activity.toolbar.setTitle(R.string.previous_step);

                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_unsubscrib_s_m, container, false);
    }

    @NonNull
    @Override
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        return super.onGetLayoutInflater(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        button_GetIdentifyCode = (Button) view.findViewById(R.id.getidentify_code);
        button_NextStep = (Button) view.findViewById(R.id.bt_submit);
        telephoneNumber = (EditText) view.findViewById(R.id.telephone_number);
        identify_code = (EditText)view.findViewById(R.id.identify_code);
        button_GetIdentifyCode.setOnClickListener(this);
        button_NextStep.setOnClickListener(this);
    }

}

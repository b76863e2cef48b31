/*
 * Collects username, password and confirmation, and replaces itself with the activity's second
 * step only when every check passes. The agreement checkbox gates the form: it is set from two
 * flags that updateAgreement receives from the activity's privacy results, and it is checked only
 * when both are true. The step is added to the back stack, so back returns here.
 */
package cn.talvizo.psychology;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import cn.talvizo.psychology.utils.ToastUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class RegisterFirstStepFragment extends RoboFragment implements View.OnClickListener {

    /**
     * Set in onAttach so validateAndProceed can reach the shared fragments and toolbar.
     */
    RegisterActivity activity;

    @InjectView(R.id.user_name_txt)
    public EditText userNameTxt;
    @InjectView(R.id.password_txt)
    public EditText passwordTxt;
    @InjectView(R.id.confirm_password)
    public EditText confirmPasswordTxt;
    @InjectView(R.id.agreement_checkbox)
    AppCompatCheckBox cbAgreement;
    @InjectView(R.id.next_step)
    Button nextStep;
    /**
     * Both flags change only in updateAgreement. One starting false keeps the checkbox unchecked
     * until both documents have been agreed to.
     */
    Boolean userAgreed = false;
    Boolean privacyAgreed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (RegisterActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_first_step, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextStep.setOnClickListener(this);
    }

    private void validateAndProceed() {
        // The toast names only what is still missing. With neither flag set, it lists the user
        // agreement, then "和", then the privacy policy. With only userAgreed true, it names the
        // privacy policy alone.
        if (!cbAgreement.isChecked()) {
            String message = "请先行阅读并同意";
            if (!userAgreed) message += "《用户协议》";
            if (!privacyAgreed) {
                if (!userAgreed) message += "和";
                message += "《隐私政策》";
            }
            ToastUtils.showShortText(getActivity(), message);
            return;
        }
        // Checks run in order, and only the first failure is reported, with focus moved to its
        // field. A 7-character password stops at the length check, and 8 or more passes.
        if (TextUtils.isEmpty(userNameTxt.getText())) {
            ToastUtils.showShortRes(getActivity(), R.string.user_name_empty);
            userNameTxt.requestFocus();
        } else if (TextUtils.isEmpty(passwordTxt.getText())) {
            ToastUtils.showShortRes(getActivity(), R.string.password_empty);
            passwordTxt.requestFocus();
        } else if (passwordTxt.length() < 8) {
            ToastUtils.showShortText(getActivity(), "输入8位及以上密码");
            passwordTxt.requestFocus();
        } else if (TextUtils.isEmpty(confirmPasswordTxt.getText())) {
            ToastUtils.showShortRes(getActivity(), R.string.confirm_password_empty);
            confirmPasswordTxt.requestFocus();
        } else if (confirmPasswordTxt.length() < 8) {
            ToastUtils.showShortText(getActivity(), "输入8位及以上密码");
            confirmPasswordTxt.requestFocus();
        } else if (!TextUtils.equals(passwordTxt.getText().toString(), confirmPasswordTxt.getText().toString())) {
            ToastUtils.showShortText(getActivity(), "密码输入不一致，请重新输入");
            passwordTxt.requestFocus();
        } else {
            // addToBackStack lets back return to this step with its fields intact, since the same
            // fragment instances are reused.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, activity.secondStepFragment, "second_step").addToBackStack(null).commit();
            activity.toolbar.setTitle(R.string.previous_step);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step:
                validateAndProceed();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time this step comes back into view, including on return from the second step,
        // and restores the previous_step title.
        RegisterActivity registerActivity = (RegisterActivity) getActivity();
        registerActivity.toolbar.setTitle(R.string.previous_step);
    }

    /**
     * An unknown type leaves both flags unchanged, but the checkbox is still recomputed. A later
     * disagreement on either document clears it again.
     */
    public void updateAgreement(boolean ok, String type) {
        switch (type) {
            case "agreement_privacy": privacyAgreed = ok; break;
            case "agreement_user": userAgreed = ok; break;
        }
        cbAgreement.setChecked(privacyAgreed && userAgreed);
    }
}

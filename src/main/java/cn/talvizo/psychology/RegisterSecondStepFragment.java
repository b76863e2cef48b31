/*
 * Second registration screen: collects name, phone, birthday, gender, an optional email and an
 * optional uploaded picture, then merges them with the credentials typed into the first-step
 * fragment into a RegisterRequest and sends it. Clicks on the upload icon, the birthday field and
 * the next button all go through onClick. The gender radio group writes the chosen label into the
 * gender field. Agreement state lives in two flags set from outside through setAgreement, and the
 * single checkbox shows whether both are true. The host must be a RegisterActivity, since onAttach
 * casts to it and submission reads its firstStepFragment and imageName.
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import cn.talvizo.psychology.network.request.RegisterRequest;
import cn.talvizo.psychology.utils.DatePickDialogUtil;
import cn.talvizo.psychology.utils.ToastUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class RegisterSecondStepFragment extends RoboFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    @InjectView(R.id.name_txt)
    EditText nameTxt;
    @InjectView(R.id.tel_num_txt)
    EditText telNumTxt;
    @InjectView(R.id.choose_birthday)
    TextView chooseBirthday;
    @InjectView(R.id.choose_gender)
    RadioGroup chooseGender;

    @InjectView(R.id.upload)
    ImageView uploadPicture;
    @InjectView(R.id.email_txt)
    EditText emailTxt;
    @InjectView(R.id.agreement_checkbox)
    AppCompatCheckBox cbAgreement;

    @InjectView(R.id.next_step)
    Button nextStep;

    /**
     * Set in onAttach; used to show dialogs, read the first-step fields and read the uploaded
     * image name.
     */
    RegisterActivity activity;

    /**
     * Label text of the selected radio button; it stays null until the user picks one, and while
     * null it blocks submission.
     */
    String gender;
    /**
     * Changed only through setAgreement; together the two flags decide the checkbox state and the
     * wording of the reminder toast.
     */
    Boolean privacyAgreed=false;
    Boolean userAgreed=false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_second_step, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        uploadPicture.setOnClickListener(this);
        chooseBirthday.setOnClickListener(this);
        nextStep.setOnClickListener(this);
        chooseGender.setOnCheckedChangeListener(this);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a RegisterActivity.
        activity = (RegisterActivity) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload:
                MergeDialogFragment.newInstance(R.layout.fragment_choose_image)
                        .show(activity.getSupportFragmentManager(),"select_image");
                break;
            case R.id.choose_birthday:
                // Opens a date picker preset to 1989-01-01 that targets chooseBirthday;
                // submitRegistration later reads that view's text as the birthday.
                DatePickDialogUtil datePickDialogUtil = new DatePickDialogUtil(activity,"1989-01-01");
                datePickDialogUtil.showDatePickerDialog(chooseBirthday,false);
                break;
            case R.id.next_step:
                submitRegistration();
                break;

        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns: agreement,
     * name, phone, birthday, gender. Only the name and phone failures move focus, because birthday
     * and gender are not text inputs.
     */
    private void submitRegistration(){
        if (!cbAgreement.isChecked()){
            // Builds the reminder from the missing documents. With neither flag set it lists the
            // user agreement, the joining word, then the privacy policy. With only userAgreed true
            // it lists only the privacy policy, and with only privacyAgreed true only the user
            // agreement.
            String message = "请先行阅读并同意";
            if (!userAgreed){
                message +="《用户协议》";
            }

            if (!privacyAgreed){
                if (!userAgreed){
                    message +="和";
                }
                message += "《隐私政策》";
            }
            ToastUtils.showShortText(getActivity(), message);
            return;
        }
        if (TextUtils.isEmpty(nameTxt.getText())){
            ToastUtils.showShortRes(getActivity(), R.string.name_empty);
            nameTxt.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(telNumTxt.getText())){
            ToastUtils.showShortRes(getActivity(), R.string.tel_num_empty);
            telNumTxt.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(chooseBirthday.getText())){
            ToastUtils.showShortRes(getActivity(), R.string.birthday_empty);
            return;
        }

        if (TextUtils.isEmpty(gender)){
            ToastUtils.showShortRes(getActivity(), R.string.gender_empty);
            return;
        }

        // The password and its confirmation are copied as typed; nothing here compares them.
        RegisterRequest request = new RegisterRequest();
        request.username = activity.firstStepFragment.userNameTxt.getText().toString();
        request.password = activity.firstStepFragment.passwordTxt.getText().toString();
        request.passwordAgain = activity.firstStepFragment.confirmPasswordTxt.getText().toString();
        request.name = nameTxt.getText().toString();
        request.phoneNum = telNumTxt.getText().toString();
        request.birthday = chooseBirthday.getText().toString();
        request.gender = gender;
        // Email and picture are optional and are assigned only when non-empty; otherwise the
        // request keeps its default values for them.
        if (!TextUtils.isEmpty(emailTxt.getText())){
            request.email = emailTxt.getText().toString();
        }
        if (!TextUtils.isEmpty(activity.imageName)){
            request.picture = activity.imageName;
        }

        // Shows the loading dialog first, so it is already visible while request() runs.
        activity.showLoadingDialog();
        request.request();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Looks up the checked button through the group rather than through checkedId, and stores
        // its visible label as the gender value.
        RadioButton selGender = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());
        gender = selGender.getText().toString();
    }

    /**
     * which selects the flag, either "agreement_user" or "agreement_privacy"; any other key
     * changes no flag but still resyncs the checkbox. Example: setting user to true and then
     * privacy to true checks the box, and clearing either one unchecks it.
     */
    public void setAgreement(boolean checked,String which){
        switch (which){
            case "agreement_user":
                userAgreed = checked;
                break;
            case "agreement_privacy":
                privacyAgreed = checked;
                break;
        }
        cbAgreement.setChecked(privacyAgreed&&userAgreed);
    }

}

/*
 * Shows the user agreement and then the privacy provision in the same two text views, moving on to
 * the credential step after both are agreed to. The page is told apart by the current title text,
 * not by stored state. Reject calls the activity's back handling, which leaves the activity
 * because this fragment is not on the back stack.
 */
package cn.talvizo.psychology;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class RegisterPrivacyFragment extends RoboFragment implements View.OnClickListener {
    /**
     * Set in onAttach; used for back handling, the shared first-step instance and the toolbar.
     */
    RegisterActivity activity;
    @InjectView(R.id.btn_agree)
    Button btnAgree;
    @InjectView(R.id.btn_reject)
    Button btnReject;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (RegisterActivity) getActivity();
    }

    @InjectView(R.id.privacy_title)
    TextView tv_title;

    @InjectView(R.id.privacy_contents)
    TextView tv_contents;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_privacy, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnAgree.setOnClickListener(this);
        btnReject.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reject:
                activity.onBackPressed();
                break;
            case R.id.btn_agree:
                // If the title contains the user agreement title, this is the first page, and the
                // views switch to the privacy provision. A press on any other title moves on to
                // the credential step.
                if (tv_title.getText().toString().contains(v.getResources().getString(R.string.user_agreement_title))) {
                    tv_title.setText(R.string.privacy_provision_title);
                    tv_contents.setText(R.string.privacy_provision_content);
                } else {
                    showFirstStep();
                }
                break;
        }
    }

    private void showFirstStep() {
        // Added to the back stack, so back from the first step returns to this fragment.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, activity.firstStepFragment, "first_step").addToBackStack(null).commit();
        activity.toolbar.setTitle(R.string.previous_step);
    }

    @Override
    public void onResume() {
        super.onResume();
        RegisterActivity registerActivity = (RegisterActivity) getActivity();
        // Resets the title to register, because the later steps set previous_step and back can
        // return here.
        registerActivity.toolbar.setTitle(R.string.register);
    }
}

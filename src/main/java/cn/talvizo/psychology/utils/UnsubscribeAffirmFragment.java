/*
 * Confirm step of account cancellation. Its button starts disabled and follows the checkbox,
 * enabled only while the box is checked. A click forwards to the host activity's
 * submitUnsubscribe. The host is captured in onAttach, and the views are bound in onViewCreated by
 * findViewById over the inflated layout.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import cn.talvizo.psychology.R;

import roboguice.inject.InjectView;

public class UnsubscribeAffirmFragment extends Fragment implements View.OnClickListener {

    @InjectView(R.id.bt_dounsubscribe)
    Button bt_DoUnsubscribe;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_dounsubscribe:
                // activity is null until onAttach runs, so a click before attachment does nothing.
                if (this.activity != null) {
                    this.activity.submitUnsubscribe();
                }
                break;
            default:
                break;
        }
    }
    @InjectView(R.id.unsubscribe_view)
    TextView tvUnsubscribe;

    @InjectView(R.id.unsubscribe_checkbox)
    AppCompatCheckBox cbUnsubscribe;
    private UnsubscribeActivity activity = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than UnsubscribeActivity.
        this.activity = (UnsubscribeActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unsubscrib_affirm, container, false);
    }

    @NonNull
    @Override
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        return super.onGetLayoutInflater(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are bound here by findViewById, so they hold views of the layout just
        // inflated, whatever the @InjectView annotations supply.
        tvUnsubscribe = (TextView) view.findViewById(R.id.unsubscribe_view);
        cbUnsubscribe = (AppCompatCheckBox) view.findViewById(R.id.unsubscribe_checkbox);
        bt_DoUnsubscribe = (Button) view.findViewById(R.id.bt_dounsubscribe);
        bt_DoUnsubscribe.setOnClickListener(this);
        // Disabled until the checkbox is checked. The listener below then mirrors isChecked, so
        // unchecking after checking disables the button again.
        bt_DoUnsubscribe.setEnabled(false);
        cbUnsubscribe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    bt_DoUnsubscribe.setEnabled(true);
                } else {
                    bt_DoUnsubscribe.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}

// Stand-in for avast android-styled-dialogs, written for this app; holds only what the app calls.
package com.avast.android.dialogs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog that shows a spinning ProgressBar beside its message until it is dismissed.
 */
public class ProgressDialogFragment extends DialogFragment {
    static final String ARG_MESSAGE = "message";

    public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ProgressDialogBuilder(context, fragmentManager);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        content.addView(progressBar);
        TextView message = new TextView(context);
        message.setText(requireArguments().getCharSequence(ARG_MESSAGE));
        message.setPadding(padding, 0, 0, 0);
        content.addView(message);
        return new AlertDialog.Builder(context).setView(content).create();
    }

    public static class ProgressDialogBuilder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();
        private String tag = "progress_dialog";
        private boolean cancelable = true;

        ProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public ProgressDialogBuilder setMessage(int messageResId) {
            args.putCharSequence(ARG_MESSAGE, context.getText(messageResId));
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialogBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public DialogFragment show() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}

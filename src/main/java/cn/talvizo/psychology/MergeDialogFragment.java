/*
 * A DialogFragment whose content is any layout resource given at creation. The id travels in the
 * fragment arguments and is inflated into a dialog without a title bar.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog that shows the layout it was created with. The layout's buttons call methods of the
 * host activity through android:onClick, and the activity finds the dialog again by its tag.
 */
public class MergeDialogFragment extends DialogFragment {

    private static final String ARG_LAYOUT = "layout_res";

    public static MergeDialogFragment newInstance(int layoutRes) {
        MergeDialogFragment fragment = new MergeDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the framework can rebuild the fragment with the same layout
        // after recreation.
        args.putInt(ARG_LAYOUT, layoutRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog is null when shown as a plain fragment. The title feature must be requested
        // before content is added.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Needs the arguments set by newInstance; a fragment made with the bare constructor has
        // none.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}

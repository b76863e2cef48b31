/*
 * Full-screen dialog that lists the environment modes held by the host MusicPlayActivity. Each row
 * shows the mode name and, for the selected mode, a horn icon and highlighted text. Tapping a row
 * passes that mode's name to playEnvironmentMusic and closes the dialog, and tapping the
 * background layout only closes it. The adapter and the click listener both read the same list
 * object that the activity exposes as environmentDataList.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.bean.EnvironmentData;
import cn.talvizo.psychology.utils.UiUtils;
import cn.talvizo.psychology.view.DividerDecoration;

import java.util.List;

public class EnvironmentSettingDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Assigned in onAttach; the host must be a MusicPlayActivity, or the cast throws
     * ClassCastException.
     */
    MusicPlayActivity musicActivity;
    List<EnvironmentData> modes;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        musicActivity = (MusicPlayActivity) activity;
        // The field now refers to the activity's own list, so isSelected flags set by the activity
        // are what the rows show.
        modes = musicActivity.environmentDataList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog is built here from the layout and style, so the inherited onCreateView adds
        // nothing.
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_environment_setting, null);
        View layout_root = view.findViewById(R.id.layout);
        layout_root.setOnClickListener(this);
        RecyclerView mode = (RecyclerView) view.findViewById(R.id.mode);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mode.getLayoutParams();
        // Fixes the list height to one row unit per mode: if dip2px returns 100 for 50, four modes
        // give 400 pixels.
        params.height = UiUtils.dip2px(getActivity(), 50) * modes.size();
        mode.setLayoutParams(params);
        // Rows are separated by DividerDecoration and laid out in a vertical list.
        mode.addItemDecoration(new DividerDecoration(getActivity()));
        mode.setLayoutManager(new LinearLayoutManager(getActivity()));
        mode.setAdapter(new ModeAdapter(modes));
        dialog.setContentView(view);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sizes the window to the full display so the root layout covers the screen and catches
        // taps outside the list.
        getDialog().getWindow().setLayout(dm.widthPixels, dm.heightPixels);
    }

    @Override
    public void onClick(View v) {
        // Only the root layout closes the dialog here; row taps are handled by ModeClickListener.
        if (v.getId() == R.id.layout) {
            dismiss();
        }
    }

    public class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.ModeViewHolder> {

        List<EnvironmentData> items;

        public ModeAdapter(List<EnvironmentData> items) {
            this.items = items;
        }

        @Override
        public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ModeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mode_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ModeViewHolder holder, int position) {
            EnvironmentData data = items.get(position);
            // The row position is stored as an Integer tag so the shared listener class can find
            // the mode without a reference to the holder.
            holder.itemView.setTag(Integer.valueOf(position));
            holder.modeName.setText(data.name);
            // The selected mode gets a visible horn and light red text, and every other row hides
            // the horn and uses the normal color.
            holder.hornIcon.setVisibility(data.isSelected ? View.VISIBLE : View.GONE);
            holder.modeName.setTextColor(musicActivity.getResources()
                    .getColor(data.isSelected ? R.color.light_red : R.color.environment_name_txt_color));
            // A new listener is attached on each bind; it reads the position from the tag, not
            // from the holder.
            holder.itemView.setOnClickListener(new ModeClickListener());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ModeViewHolder extends RecyclerView.ViewHolder {

            TextView modeName;
            ImageView hornIcon;

            public ModeViewHolder(View view) {
                super(view);
                // Views are looked up once per holder and reused across rebinds.
                modeName = (TextView) view.findViewById(R.id.mode_name);
                hornIcon = (ImageView) view.findViewById(R.id.horn);
            }
        }

    }

    private class ModeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in onBindViewHolder. The mode's name, not its index, goes
            // to playEnvironmentMusic.
            int position = (Integer) v.getTag();
            // Dismissing right after the call closes the dialog for every row choice, including
            // the mode that is already selected.
            musicActivity.playEnvironmentMusic(modes.get(position).name);
            dismiss();
        }
    }
}

/*
 * Shows a list of platforms, each as an icon and a label, with the icon's activated state
 * mirroring the platform's isBind flag. Tapping an icon only reports the requested new state to
 * the registered listener; the adapter changes nothing itself. The caller then confirms the change
 * through setBindState, which sets the flag on the matching id and redraws. setPlatforms copies
 * the given entries into the adapter's own list.
 */
package cn.talvizo.psychology.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.bean.ShowPlatform;

import java.util.ArrayList;
import java.util.List;

public class UnbindAdapter extends RecyclerView.Adapter<UnbindAdapter.UnBindViewHolder> {
    /**
     * Owned by the adapter and never null; setPlatforms fills it by copying entries rather than
     * keeping the caller's list.
     */
    private List<ShowPlatform> platforms = new ArrayList<>();

    private OnBindListener listener;

    @Override
    public void onBindViewHolder(UnBindViewHolder holder, int position) {
        final ShowPlatform item = platforms.get(position);
        // The activated state drives the icon's look, so a bound platform shows activated.
        holder.icon.setActivated(item.isBind);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Passes the opposite of the current flag as the wanted state; the row keeps
                    // its old look until setBindState is called.
                    listener.onBindToggled(!item.isBind, item);
                }
            }
        });
        holder.label.setText(item.name);
    }

    @Override
    public UnBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_unbind_device, parent, false);
        return new UnBindViewHolder(view);
    }

    /**
     * Updates only the first platform whose id matches; when no id matches, all rows are still
     * redrawn.
     */
    public void setBindState(int id, boolean isBind) {
        for(ShowPlatform platform:platforms){
            if(platform.id == id) {
                platform.isBind = isBind;
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return platforms.size();
    }

    public void setBindListener(OnBindListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty argument leaves the list empty.
     */
    public void setPlatforms(List<ShowPlatform> platforms) {
        this.platforms.clear();
        if (platforms != null && platforms.size() > 0) {
            this.platforms.addAll(platforms);
        }
        notifyDataSetChanged();
    }

    static class UnBindViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView label;
        public UnBindViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_bind_platform);
            label = (TextView) itemView.findViewById(R.id.tv_unbind_content);
        }
    }

    public interface OnBindListener {
        void onBindToggled(boolean bind, ShowPlatform platform);
    }
}

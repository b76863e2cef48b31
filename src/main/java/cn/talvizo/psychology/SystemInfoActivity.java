/*
 * Lists the push messages stored in the local database in a RecyclerView and lets the user wipe
 * them from a toolbar menu. onCreate sets the layout, configures the toolbar, then loads the
 * messages into SystemInfoAdapter. The clean menu item clears the table and hands the adapter the
 * freshly queried list. The adapter keeps only a reference to the list it was last given.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.db.DatabaseManager;

import java.sql.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class SystemInfoActivity extends BaseActivity {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.system_info)
    RecyclerView systemInfo;

    /**
     * Created in initData. The menu handler depends on it, so initData must run in onCreate before
     * any menu item is used.
     */
    SystemInfoAdapter adapter;

    private void initData() {
        adapter = new SystemInfoAdapter(DatabaseManager.getInstance(this).getPushMessages());
        systemInfo.setLayoutManager(new LinearLayoutManager(this));
        systemInfo.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);
        initToolbar();
        initData();
    }

    private void initToolbar() {
        toolbar.setTitle(R.string.system_info);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        toolbar.setNavigationIcon(R.drawable.left);
        setSupportActionBar(toolbar);
        // The back arrow runs the normal back handling and then finishes explicitly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clean_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown; the menu is not changed per state.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.clean_data){
            // Clears first, then queries again rather than emptying the adapter's list, so the
            // view shows whatever the database now holds.
            DatabaseManager.getInstance(this).clearPushMessages();
            adapter.updateData(DatabaseManager.getInstance(this).getPushMessages());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SystemInfoAdapter extends RecyclerView.Adapter<SystemInfoAdapter.SystemInfoViewHolder>{

        List<PushMsg> messages;

        public SystemInfoAdapter(List<PushMsg> messages) {
            this.messages = messages;
        }

        @Override
        public SystemInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.system_info_item,parent,false);
            return new SystemInfoViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }


        /**
         * Swaps the list reference and rebinds every row; no item-level change is reported.
         */
        public void updateData(List<PushMsg> msgs){
            this.messages = msgs;
            notifyDataSetChanged();
        }

        public class SystemInfoViewHolder extends RecyclerView.ViewHolder{

            public TextView infoText,timeText;

            public SystemInfoViewHolder(View itemView) {
                super(itemView);
                infoText = (TextView) itemView.findViewById(R.id.info);
                timeText = (TextView) itemView.findViewById(R.id.time);
            }
        }

        @Override
        public void onBindViewHolder(SystemInfoViewHolder holder, int position) {
            holder.infoText.setText(messages.get(position).getBody());
            // The time is treated as milliseconds since the epoch and formatted with
            // java.sql.Date.toString, which gives only yyyy-mm-dd, so the time of day is not
            // shown.
            holder.timeText.setText(new Date(messages.get(position).getTime()).toString());
        }
    }
}

/*
 * Binds a list of history records to rows that show time, duration and a result, and opens a
 * report screen when a row is tapped. The page index given at construction picks the behaviour.
 * Page 0 shows a label built from mental stress, or from the calculated score when that is out of
 * range, and opens TestResultActivity. Any other page shows the raw score and opens
 * TrainReportActivity. The row list is swapped wholesale through setItems, and the stored context
 * is what starts the activities.
 */
package cn.talvizo.psychology.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TestResultActivity;
import cn.talvizo.psychology.TrainReportActivity;
import cn.talvizo.psychology.bean.HistoryDataDetail;
import cn.talvizo.psychology.utils.GetLevelUtils;

import java.util.List;

public class HistoryDataAdapter extends RecyclerView.Adapter<HistoryDataAdapter.HistoryDataViewHolder> {
    /**
     * Held by reference as given, never copied; getItemCount calls size on it, so it must not be
     * null.
     */
    List<HistoryDataDetail> items;
    Context context;
    /**
     * Pager page index, not a row index.
     */
    int pagePosition;

    public HistoryDataAdapter(List<HistoryDataDetail> items, Context context, int pagePosition) {
        this.items = items;
        this.context = context;
        this.pagePosition = pagePosition;
    }
    /**
     * Replaces the list reference and redraws every row with notifyDataSetChanged; no item-level
     * diffing is done, so any replacement list is fine.
     */
    public void setItems(List<HistoryDataDetail> items) {
        this.items= items;
        this.notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HistoryDataViewHolder holder, int position) {
        final HistoryDataDetail detail = items.get(position);
        // Drops the first five characters of the stored time; a time string shorter than five
        // characters makes substring throw StringIndexOutOfBoundsException.
        holder.timeView.setText(detail.time.substring(5));
        holder.durationView.setText(detail.duration);
        if (pagePosition == 0) {
            int msi = detail.mentalStress;
            // Only 1 to 100 inclusive counts as a usable mental stress value; for example 0 or 101
            // falls through to the label built from calculatedScore.
            if (msi > 0 && msi < 101) {
                holder.resultView.setText(GetLevelUtils.getSelfHealingLabel(msi));
            } else {
                holder.resultView.setText(GetLevelUtils.getSelfHealingLabel(detail.calculatedScore));
            }
        } else {
            // Other pages show the numeric score as plain text rather than a level label.
            holder.resultView.setText(String.valueOf(detail.score));
        }

        // The listener is set again on every bind, so a recycled holder always opens the record
        // now bound to it; detail is final so the anonymous class can capture it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("setOnClickListener","positionInPager=== "+pagePosition);
                if(pagePosition==0){
                    Intent intent = new Intent(context, TestResultActivity.class);
                    // Here "from" is a boolean, while the other branch puts the int page index
                    // under the same key, so each receiving activity must read it with the
                    // matching type.
                    intent.putExtra("from",true);
                    intent.putExtra("score",detail.score);
                    intent.putExtra("resistance",detail.resistance);
                    intent.putExtra("relax",detail.relax);
                    intent.putExtra("stress_index",detail.stress);
                    intent.putExtra("heart_rate",detail.heartRate);
                    intent.putExtra("calculated_score",detail.calculatedScore);
                    intent.putExtra("hrvValidation",detail.hrvValidation);
                    intent.putExtra("MSI",detail.mentalStress);
                    intent.putExtra("PSI",detail.physicalStress);
                    intent.putExtra("ANS_balance",detail.autoNervesBalance);
                    intent.putExtra("ANS_active",detail.autoNervesActive);
                    intent.putExtra("stabilityindex",detail.stability);
                    intent.putExtra("duration",detail.duration);
                    intent.putExtra("progress_score","0");//历史增长分数为0

                    intent.putExtra("gamescore",detail.gamescore);
                    context.startActivity(intent);
                }else {
                    Intent intent=new Intent(context, TrainReportActivity.class);

                    intent.putExtra("score",detail.score);
                    intent.putExtra("stress_index",detail.stress);
                    intent.putExtra("heart_rate",detail.heartRate);
                    intent.putExtra("stabilityindex",detail.stability);
                    intent.putExtra("duration",detail.duration);
                    intent.putExtra("relax",detail.relax);
                    intent.putExtra("ANS_balance",detail.autoNervesBalance);
                    intent.putExtra("ANS_active",detail.autoNervesActive);
                    intent.putExtra("progress_score",detail.progressScore);
                    // Carries the page index as an int, unlike the boolean sent to
                    // TestResultActivity.
                    intent.putExtra("from",pagePosition);
                    intent.putExtra("PSI",detail.physicalStress);
                    intent.putExtra("MSI",detail.mentalStress);
                    intent.putExtra("gamescore",detail.gamescore);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public HistoryDataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent for its layout params but with attachToRoot false, because
        // RecyclerView attaches the row itself.
        return new HistoryDataViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.history_data_list_item, parent,
                        false));
    }

    /**
     * Looks up the three text views once per created row so rebinding does not search the view
     * tree again.
     */
    public class HistoryDataViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView durationView;
        TextView resultView;

        public HistoryDataViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.time);
            durationView = itemView.findViewById(R.id.duration);
            resultView = itemView.findViewById(R.id.result);
        }
    }
}

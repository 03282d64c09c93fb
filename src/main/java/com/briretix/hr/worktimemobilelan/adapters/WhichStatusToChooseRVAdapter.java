/*
 * Lists the attendance statuses a user can choose from, one row per status with an icon, a trimmed
 * label and a description. The icon and the description are looked up by status value in two
 * caller-supplied maps of Android resource ids, and a divider separates each row from the next.
 */
package com.briretix.hr.worktimemobilelan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;

import java.util.List;
import java.util.Map;

public class WhichStatusToChooseRVAdapter extends RecyclerView.Adapter<WhichStatusToChooseRVAdapter.ViewHolder> {


    private LayoutInflater inflater;
    private List<AttendanceStatus> statuses;
    /**
     * Keys are the values from AttendanceStatus.getStatus; values are drawable resource ids passed
     * to setImageResource.
     */
    private Map<Integer, Integer> statusIcons;
    /**
     * Values are string resource ids, which setText resolves through the app's resources.
     */
    private Map<Integer, Integer> statusDescriptions;


    // data is passed into the constructor
    public WhichStatusToChooseRVAdapter(Context context, List<AttendanceStatus> activityData, Map<Integer, Integer> statusIcons, Map<Integer, Integer> statusDescriptions) {
        this.inflater = LayoutInflater.from(context);
        this.statuses = activityData;
        this.statusIcons = statusIcons;
        this.statusDescriptions = statusDescriptions;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recycler_view_adapter_which_status_to_choose, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception while binding, such as a status missing from either map, is caught and
        // ignored, and the row's remaining views keep what they showed before.
        try {
            AttendanceStatus s = statuses.get(position);
            holder.ivIcon.setImageResource(statusIcons.get(s.getStatus()));
            holder.tvTitle.setText(s.getLabel().trim());
            holder.tvDescription.setText(statusDescriptions.get(s.getStatus()));
            // Only the last row hides its divider: with three statuses, positions 0 and 1 show it
            // and position 2 does not.
            if(position == statuses.size() -1){
                holder.rlDivider.setVisibility(View.GONE);
            }
            else{
                // Set explicitly because a holder recycled from the last row would otherwise keep
                // its divider hidden.
                holder.rlDivider.setVisibility(View.VISIBLE);

            }
        }
        catch(Exception ex){
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return statuses.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvDescription;
        RelativeLayout rlDivider;


        ViewHolder(View tv) {
            super(tv);
            ivIcon = tv.findViewById(R.id.iv_icon);
            tvTitle = tv.findViewById(R.id.tv_title);
            tvDescription = tv.findViewById(R.id.tv_description);
            rlDivider = tv.findViewById(R.id.rl_divider);
        }

    }


}

/*
 * Presents a scrollable list of attendance statuses in an overlay inside the layout. The
 * RecyclerView gets its vertical layout manager once in the constructor, while items arrive only
 * through fillRecyclerVIewWithStatuses, which builds a new adapter on each call. show only makes
 * the overlay visible, so the list must be filled first for anything to appear.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.adapters.WhichStatusToChooseRVAdapter;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;

import java.util.List;
import java.util.Map;

public class PopupWhichStatusToChoose implements View.OnClickListener {
    private Activity activity;
    private RelativeLayout popup;
    private RelativeLayout rlClose;
    private RecyclerView rclvWhichStatusToChoose;
    private WhichStatusToChooseRVAdapter whichStatusToChooseRVAdapter;

    public PopupWhichStatusToChoose(Activity activity, View rootView) {
        this.activity = activity;

        this.popup = (RelativeLayout) rootView.findViewById(R.id.popup_which_status_to_choose);

        this.rlClose = (RelativeLayout) popup.findViewById(R.id.rl_close);
        this.rlClose.setOnClickListener(this);

        this.rclvWhichStatusToChoose = (RecyclerView) popup.findViewById(R.id.rclv_which_status_to_choose);
        // A RecyclerView renders nothing without a layout manager, so one is set up before any
        // adapter is attached.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        rclvWhichStatusToChoose.setLayoutManager(linearLayoutManager);
    }

    public void show() {
        this.popup.setVisibility(View.VISIBLE);
    }

    public boolean isShown() {
        return this.popup.isShown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_close:
                this.popup.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Each call replaces the previous adapter instead of updating it; the two maps go to the
     * adapter unchanged, so the adapter decides what their keys and values mean.
     */
    public void fillRecyclerVIewWithStatuses(List<AttendanceStatus> attendanceStatuses, Map<Integer, Integer> statusIcons, Map<Integer, Integer> statusLabels) {
        this.whichStatusToChooseRVAdapter = new WhichStatusToChooseRVAdapter(this.activity, attendanceStatuses, statusIcons, statusLabels);
        rclvWhichStatusToChoose.setAdapter(whichStatusToChooseRVAdapter);
    }
}

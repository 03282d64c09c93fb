/*
 * Shows whether local data is synchronized, using an icon, a title and a warning line in an
 * overlay inside the layout. show(false) reveals both the warning and the synchronize label, and
 * show(true) hides both, so the two always toggle together. Tapping synchronize checks
 * connectivity through DeviceUtils, shows a toast when offline, and hides the popup whether or not
 * a connection exists.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;

public class PopupSychronizationStatus implements View.OnClickListener {
    private Activity activity;
    private RelativeLayout popup;
    private TextView tvClose;
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvWarning;
    private TextView tvSynchronize;

    public PopupSychronizationStatus(Activity activity, View rootView) {
        this.activity = activity;

        this.popup = (RelativeLayout) rootView.findViewById(R.id.popup_synchronization_status);

        this.tvClose = (TextView) popup.findViewById(R.id.tv_close);
        this.tvClose.setOnClickListener(this);

        this.ivIcon = (ImageView) popup.findViewById(R.id.iv_icon);
        this.tvTitle = (TextView) popup.findViewById(R.id.tv_title);
        this.tvWarning = (TextView) popup.findViewById(R.id.tv_warning);

        this.tvSynchronize = (TextView) popup.findViewById(R.id.tv_synchronize);
        this.tvSynchronize.setOnClickListener(this);
    }

    public void show(boolean isSynced) {
        this.ivIcon.setImageResource(isSynced ? R.drawable.ic_sync : R.drawable.ic_sync_problem);
        this.tvTitle.setText(isSynced ? R.string.popup_synchronization_status_data_synced : R.string.popup_synchronization_status_data_not_synced);
        this.tvWarning.setVisibility(isSynced ? View.GONE : View.VISIBLE);
        // The negation of the line above, so the synchronize action appears only in the not-synced
        // state.
        this.tvSynchronize.setVisibility(!isSynced ? View.VISIBLE : View.GONE);
        this.popup.setVisibility(View.VISIBLE);
    }

    public boolean isShown() {
        return this.popup.isShown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                this.popup.setVisibility(View.GONE);
                break;
            case R.id.tv_synchronize:
                // The toast is the only offline feedback; the hide below runs in both cases, so
                // the user always returns to the screen underneath.
                if (!DeviceUtils.checkConnection(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.popup_synchronization_no_internet), Toast.LENGTH_LONG).show();
                }

                this.popup.setVisibility(View.GONE);
                break;
        }
    }
}

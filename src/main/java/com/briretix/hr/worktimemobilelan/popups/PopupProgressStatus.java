/*
 * Shows and hides a progress overlay inside the layout, replacing its message on every show.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.hr.worktimemobilelan.R;

public class PopupProgressStatus {
    private RelativeLayout popup;
    private TextView tvMessage;

    public PopupProgressStatus(View rootView) {
        this.popup = (RelativeLayout) rootView.findViewById(R.id.popup_progress_status);
        this.tvMessage = (TextView) this.popup.findViewById(R.id.tv_message);
    }

    /**
     * message is a string resource id, resolved by TextView.setText(int), not a number to display.
     */
    public void show(int message) {
        this.tvMessage.setText(message);
        this.popup.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        this.popup.setVisibility(View.GONE);
    }

    public boolean isShown() {
        return this.popup.isShown();
    }
}

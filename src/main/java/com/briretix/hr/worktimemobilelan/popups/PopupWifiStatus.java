/*
 * Shows the device's Wi-Fi state in an overlay inside the layout. show picks the icon and title
 * from hasConnection and reveals the warning line only when there is no connection, and the close
 * label hides the overlay.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.hr.worktimemobilelan.R;

public class PopupWifiStatus implements View.OnClickListener {
    private Activity activity;
    private RelativeLayout popup;
    private TextView tvClose;
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvWarning;

    public PopupWifiStatus(Activity activity, View rootView) {
        this.activity = activity;

        this.popup = (RelativeLayout) rootView.findViewById(R.id.popup_wifi_status);

        this.tvClose = (TextView) popup.findViewById(R.id.tv_close);
        this.tvClose.setOnClickListener(this);

        this.ivIcon = (ImageView) popup.findViewById(R.id.iv_icon);
        this.tvTitle = (TextView) popup.findViewById(R.id.tv_title);
        this.tvWarning = (TextView) popup.findViewById(R.id.tv_warning);
    }

    public void show(boolean hasConnection) {
        // All three widgets are set before the overlay becomes visible, so a repeated call fully
        // replaces what the previous call displayed.
        this.ivIcon.setImageResource(hasConnection ? R.drawable.ic_wifi : R.drawable.ic_wifi_off);
        this.tvTitle.setText(hasConnection ? R.string.popup_wifi_status_has_wifi : R.string.popup_wifi_status_dont_have_wifi);
        this.tvWarning.setVisibility(hasConnection ? View.GONE : View.VISIBLE);
        this.popup.setVisibility(View.VISIBLE);
    }

    public boolean isShown() {
        return this.popup.isShown();
    }

    @Override
    public void onClick(View v) {
        // Only the close label is registered here, so any other id is ignored.
        switch (v.getId()) {
            case R.id.tv_close:
                this.popup.setVisibility(View.GONE);
                break;
        }
    }
}

/*
 * Reports whether the server is reachable in an overlay inside the layout and lets the user retry
 * the socket connection held statically by MainActivity. show sets the message and, from the
 * socket's current state, decides whether the reconnect icon appears; the click handler either
 * reconnects or closes.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;

public class PopupServerStatus implements View.OnClickListener {
    private Activity activity;
    private RelativeLayout popup;
    private TextView tvMessage;
    private ImageView ivReconnect;

    public PopupServerStatus(Activity activity, View rootView) {
        this.activity = activity;

        this.popup = rootView.findViewById(R.id.popup_server_status);

        View tvClose = this.popup.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(this);

        this.tvMessage = this.popup.findViewById(R.id.tv_message);

        this.ivReconnect = this.popup.findViewById(R.id.iv_reconnect);
        this.ivReconnect.setOnClickListener(this);
    }

    public void show(boolean isServerUp) {
        this.popup.setVisibility(View.VISIBLE);

        this.tvMessage.setText(isServerUp ? R.string.popup_server_no_error : R.string.popup_server_error);
        // Computed only at show time, so the icon stays visible after a successful reconnect until
        // show runs again.
        this.ivReconnect.setVisibility(MainActivity.socket.connected() ? View.GONE : View.VISIBLE);
    }

    public boolean isShown() {
        return this.popup.isShown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_reconnect:
                // Guarded so a tap on an already connected socket does nothing; the popup stays
                // open after the attempt.
                if (!MainActivity.socket.connected()) {
                    MainActivity.socket.connect();
                }
                break;
            case R.id.tv_close:
                this.popup.setVisibility(View.GONE);
                break;
        }
    }
}

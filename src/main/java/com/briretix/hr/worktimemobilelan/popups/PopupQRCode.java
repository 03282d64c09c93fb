/*
 * Displays a scan result string in an overlay inside the layout, which its close label hides
 * again; the text changes only when show is called.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.hr.worktimemobilelan.R;

public class PopupQRCode implements View.OnClickListener {
    private RelativeLayout popup;
    private TextView tvClose;
    private TextView tvResult;

    public PopupQRCode(View rootView) {
        this.popup = (RelativeLayout)rootView.findViewById(R.id.popup_qr_code);

        this.tvClose = (TextView)this.popup.findViewById(R.id.tv_close);
        this.tvClose.setOnClickListener(this);

        this.tvResult = (TextView)this.popup.findViewById(R.id.tv_result);
    }

    public void show(String result) {
        this.tvResult.setText(result);

        this.popup.setVisibility(View.VISIBLE);
    }

    public boolean isShown() {
        return this.popup.isShown();
    }

    @Override
    public void onClick(View view) {
        // The close label is the only view registered with this listener, so other ids fall
        // through with no effect.
        switch (view.getId()) {
            case R.id.tv_close:
                this.popup.setVisibility(View.GONE);
                break;
        }
    }
}

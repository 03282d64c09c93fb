/*
 * Toggles a static help overlay that is already present in the parent layout: show() makes it
 * visible, and its close text hides it again.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.hr.worktimemobilelan.R;

public class PopupNeedHelp implements View.OnClickListener {

    private TextView tvClose;

    private RelativeLayout popup;

    public PopupNeedHelp(Activity activity, View parentView) {
        popup = (RelativeLayout) parentView.findViewById(R.id.popup_need_help);
        tvClose = (TextView) popup.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(this);
    }

    public void show() {
        popup.setVisibility(View.VISIBLE);
    }

    /**
     * View.isShown is true only when this popup and all its ancestors are visible.
     */
    public boolean isShown() {
        return popup.isShown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_close:
                popup.setVisibility(View.GONE);
                break;
        }
    }
}

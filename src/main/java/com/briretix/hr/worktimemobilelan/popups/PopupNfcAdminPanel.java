/*
 * Shows an overlay asking for an admin card and checks scanned UIDs against it.
 * checkIfUidIsAdminCard accepts a UID that matches either of two constants or the adminCard1 and
 * adminCard2 company config values. A match hides the popup and asks MainActivity to fetch the
 * company configuration; any other UID shows a toast and leaves the popup open.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.utils.Constants;

public class PopupNfcAdminPanel implements View.OnClickListener {

    private Activity activity;
    private TextView tvClose;

    private RelativeLayout popup;

    public PopupNfcAdminPanel(Activity activity, View parentView) {
        this.activity = activity;
        popup = (RelativeLayout) parentView.findViewById(R.id.popup_nfc_admin_panel);
        tvClose = (TextView) popup.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(this);
    }

    public void show() {
        popup.setVisibility(View.VISIBLE);
    }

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

    public void checkIfUidIsAdminCard(String uid) {
        if(!isAdminCard(uid)){
            Toast.makeText(activity, "Skenirana kartica nije administratorska kartica!", Toast.LENGTH_LONG).show();
        } else {
            // The host activity must be a MainActivity for the configuration request that follows.
            popup.setVisibility(View.GONE);
            ((MainActivity) activity).getCompanyConfiguration();
        }
    }

    /**
     * The built-in constants are checked first and match regardless of stored config. The config
     * values are dereferenced, so getStringValue must return non-null for both keys.
     */
    private boolean isAdminCard(String uid) {
        if(Constants.STATIC_ADMIN_CARD_1.equals(uid)) return true;  //static admin card 1
        if(Constants.STATIC_ADMIN_CARD_2.equals(uid)) return true;  //static admin card 2

        String adminCardFirst = CompanyConfigUtil.getStringValue("adminCard1");
        if(adminCardFirst.equals(uid)) return true; //database admin card 1

        String adminCardSecond = CompanyConfigUtil.getStringValue("adminCard2");
        if(adminCardSecond.equals(uid)) return true;    //database admin card 2

        return false;
    }
}

/*
 * Displays a scanned card number in decimal and hex in an overlay. show() and the close button
 * both blank the fields, so the popup starts empty each time show() is called.
 * setNfcCardNumberValue fills both fields, converting through NfcConversionUtils.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.utils.NfcConversionUtils;

public class PopupNfcCardNumber implements View.OnClickListener {

    private TextView tvClose, tvNfcCardNumber, tvNfcCardNumberHex;

    private RelativeLayout popup;

    public PopupNfcCardNumber(Activity activity, View parentView) {
        popup = (RelativeLayout) parentView.findViewById(R.id.popup_nfc_card_number);
        tvClose = (TextView) popup.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(this);
        tvNfcCardNumber = (TextView) popup.findViewById(R.id.tv_nfc_card_number);
        tvNfcCardNumberHex = (TextView) popup.findViewById(R.id.tv_nfc_card_number_hex);
    }

    public void show() {
        tvNfcCardNumber.setText("");
        tvNfcCardNumberHex.setText("");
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
                tvNfcCardNumber.setText("");
                tvNfcCardNumberHex.setText("");
                break;
        }
    }


    public void setNfcCardNumberValue(String uid) {
        tvNfcCardNumber.setText(uid);
        // uid must be a decimal string that fits a long, otherwise Long.parseLong throws
        // NumberFormatException. The value then goes through reverseDecBytes, getHexFromBytes and
        // clearHexUid to give the hex text.
        byte[] value = NfcConversionUtils.reverseDecBytes(Long.parseLong(uid));
        String hexNfcCardNumber = NfcConversionUtils.getHexFromBytes(value);
        hexNfcCardNumber = NfcConversionUtils.clearHexUid(hexNfcCardNumber);
        tvNfcCardNumberHex.setText(hexNfcCardNumber);

    }
}

/*
 * Handles card-scan broadcasts by reading the card JSON from the nfcScannerCardData extra and
 * passing its card number to the user-entry fragment of the host MainActivity, but only while that
 * fragment is resumed.
 */
package com.briretix.hr.worktimemobilelan.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Q5NFCReceiver extends BroadcastReceiver {

    private Activity activity;

    /**
     * The activity is kept for the receiver's lifetime and must be a MainActivity, because
     * onReceive casts it.
     */
    public Q5NFCReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject card = new JSONObject(intent.getStringExtra("nfcScannerCardData"));
            // A scan that arrives while the fragment is missing or not resumed is dropped.
            if (((MainActivity) activity).fragmentUserEntry != null && ((MainActivity) activity).fragmentUserEntry.isResumed()) {
                ((MainActivity) activity).fragmentUserEntry.nfcLogic(card.getString("nfcScannerCardNumber"));
            }
        } catch (JSONException e) {
            // Unparsable data or a missing nfcScannerCardNumber key ends here with a stack trace,
            // and the fragment is never called.
            e.printStackTrace();
        }
    }
}

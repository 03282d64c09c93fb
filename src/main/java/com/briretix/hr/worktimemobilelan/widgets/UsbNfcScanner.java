/*
 * Turns characters arriving in one EditText into complete ids and passes each to the hosting
 * activity. A text watcher starts a 700 ms countdown on the first character and polls the text
 * every 100 ms. Once the text stops changing, the field is cleared, the id goes to nfcLogic, and a
 * delayed button click readies the field for the next scan. All state is static, so a later call
 * rebinds it to new views.
 */
package com.briretix.hr.worktimemobilelan.widgets;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.ExternalScannerListener;

public class UsbNfcScanner {
    private static EditText tvUsbNfcReader;
    private static CustomKeyboard kbdUsbNfcReader;
    private static Button btnUsbNfcReader;
    /**
     * True while a countdown runs; it is cleared on a match or when the timer finishes.
     */
    private static boolean started;
    /**
     * Text seen at the previous tick. It is not reset after a match, so it keeps the last
     * dispatched id.
     */
    private static String beforeId = "00000000000000000";

    /**
     * The activity must implement ExternalScannerListener, because it is cast to that type when an
     * id is complete.
     */
    public static void prepareUsbNfcFunctionality(final Activity activity, View view) {
        tvUsbNfcReader = (EditText) view.findViewById(R.id.tv_usb_nfc_reader);
        kbdUsbNfcReader = (CustomKeyboard) view.findViewById(R.id.kbd_usb_nfc_reader);
        btnUsbNfcReader = (Button) view.findViewById(R.id.btn_usb_nfc_reader);

        tvUsbNfcReader.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tvUsbNfcReader.setTextIsSelectable(true);
        tvUsbNfcReader.setInputType(InputType.TYPE_NULL);

        // Focus sends incoming key input into this field, and that input is what starts the
        // watcher.
        tvUsbNfcReader.requestFocus();

        tvUsbNfcReader.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The started flag lets only one timer run at a time. The setText("") below also
                // fires this callback, but with empty text, so it starts no new timer.
                if (!started && tvUsbNfcReader.getText().toString().length() > 0) {
                    started = true;
                    // Example: if the characters stop arriving before some tick, that tick stores
                    // the text in beforeId. The next tick, 100 ms later, finds it unchanged and
                    // hands it off.
                    new CountDownTimer(700, 100) {

                        // The scanned id is taken as complete once it stays unchanged between two ticks
                        @Override
                        public void onTick(long millisUntilFinished) {
                            String id = tvUsbNfcReader.getText().toString();
                            Log.d("TESTER ID CHECK", "millisUntilFinished: " + millisUntilFinished);
                            Log.d("TESTER ID CHECK", "id: " + id);
                            Log.d("TESTER ID CHECK", "beforeId: " + beforeId);
                            // A match means no characters arrived during the last 100 ms tick. The
                            // timer runs for 700 ms, so this check happens at most seven times per
                            // timer; one that ends unmatched lets the next character start another.
                            if (beforeId.equals(id)) {
                                Log.d("TESTER", "id: " + id);
                                // Cleared before nfcLogic runs, so the next characters start a
                                // fresh id instead of appending.
                                tvUsbNfcReader.setText("");
                                ((ExternalScannerListener) activity).nfcLogic(id);
                                Log.d("TESTER ID CANCEL", "beforeId: " + beforeId);
                                started = false;
                                // cancel stops the remaining ticks and skips onFinish, so started
                                // is reset just above.
                                cancel();
                                // After 500 ms the button's click listener clears the field again
                                // and takes focus back.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnUsbNfcReader.performClick();
                                    }
                                }, 500);
                            } else {
                                beforeId = id;
                                Log.d("TESTER ID CHECK CHANGE", "id: " + id);
                                Log.d("TESTER ID CHECK CHANGE", "beforeId: " + beforeId);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Reached only when no tick matched. The text stays in the field, so
                            // the next character starts a new timer.
                            started = false;
                        }
                    }.start();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnUsbNfcReader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvUsbNfcReader.setText("");
                tvUsbNfcReader.requestFocus();
            }
        });

        // The keyboard view gets an input connection built from this field, so its keys edit the
        // text the watcher reads.
        InputConnection ic = tvUsbNfcReader.onCreateInputConnection(new EditorInfo());
        kbdUsbNfcReader.setInputConnection(ic);
    }
}

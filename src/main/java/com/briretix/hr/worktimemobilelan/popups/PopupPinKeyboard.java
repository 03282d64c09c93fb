/*
 * Drives a numeric keypad overlay inside a fragment's layout. It collects either an employee ID
 * and PIN joined by "-", or a single security code, and hands the result to the owning fragment,
 * which must implement PinEnteredListener. show(boolean) picks the mode and creates the shared pin
 * buffer, so it must run before any key press. Each press edits that buffer, then either copies it
 * into etKey or, through setElementsCorrectValue, splits it across etId and etPin and sets
 * activeTag, which changeElementUnderlineColor reads to highlight the active field.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.PinEnteredListener;
import com.briretix.hr.worktimemobilelan.utils.ViewUtil;

import java.util.List;

public class PopupPinKeyboard implements View.OnClickListener {
    private final static String TAG_ID = "ID";
    private final static String TAG_PIN = "PIN";
    private final static String KEYBOARD_TAG_OK = "OK";
    private final static String KEYBOARD_TAG_CLEAR = "C";
    /**
     * Joins ID and PIN inside the buffer; the first OK in ID mode inserts it, and whether it is
     * present decides which field receives later digits.
     */
    private final static String PIN_SEPARATOR = "-";

    private Fragment fragment;
    private String activeTag;
    private RelativeLayout popup;
    private TextView lblEnterValue;
    private ImageView ivClose;
    private EditText etKey;
    private LinearLayout llPin;
    private EditText etId;
    private EditText etPin;
    /**
     * In ID mode holds text like "12-34", in security mode the raw code; null until show is first
     * called.
     */
    private StringBuilder pin;
    private boolean security;

    public PopupPinKeyboard(Fragment fragment, View rootView) {
        this.fragment = fragment;

        this.popup = (RelativeLayout)rootView.findViewById(R.id.popup_keyboard);

        this.lblEnterValue = (TextView)rootView.findViewById(R.id.lbl_enter_value);

        this.ivClose = (ImageView)rootView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);

        this.etKey = (EditText)rootView.findViewById(R.id.et_key);

        this.llPin = (LinearLayout)rootView.findViewById(R.id.ll_pin);
        this.etId = (EditText)rootView.findViewById(R.id.et_id);
        this.etPin = (EditText)rootView.findViewById(R.id.et_pin);

        // Highlights the ID field before the popup is first shown.
        this.activeTag = TAG_ID;
        changeElementUnderlineColor();

        // Every TextView below gl_keyboard becomes a key; its tag, not its text, is appended or
        // matched as OK or C, so each such view needs a non-null tag.
        List<View> views = ViewUtil.getAllChildren(rootView.findViewById(R.id.gl_keyboard));
        initKeyboardButtons(views);
    }

    private void initKeyboardButtons(List<View> views) {
        for(View view: views) {
            if (view instanceof TextView) {
                view.setOnClickListener(this);
            }
        }
    }

    public void show() {
        show(false);
    }

    /**
     * Shows dialog
     *
     * @param security used to set proper dialog behaviour: LABEL. If value sent, then dialog become EditText, if no, the credentials of employee
     */
    public void show(boolean security) {
        this.security = security;
        // A fresh buffer on each show discards what was typed last time.
        this.pin = new StringBuilder();

        if (security) {
            lblEnterValue.setText(fragment.getString(R.string.popup_keyboard_security_pin));
            llPin.setVisibility(View.GONE);
            etKey.setVisibility(View.VISIBLE);
            etKey.setText("");
        } else {
            lblEnterValue.setText(fragment.getString(R.string.popup_keyboard_check));
            llPin.setVisibility(View.VISIBLE);
            etKey.setVisibility(View.GONE);

            this.activeTag = TAG_ID;
            setElementsCorrectValue(this.pin.toString());
        }

        this.popup.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the overlay; unlike the close icon, it does not notify the listener.
     */
    public void dissmiss() {
        this.popup.setVisibility(View.GONE);
    }

    public boolean isShown() {
        return this.popup.isShown();
    }

    @Override
    public void onClick(View view) {
        // Checked by id before any tag is read; this branch reports the dismissal but leaves the
        // popup's visibility unchanged.
        if (view.getId() == R.id.iv_close) {
            ((PinEnteredListener)fragment).onDialogDismissed();
            return;
        }

        // Example in ID mode: keys 1, 2, OK, 3, 4, OK give "12", then "12-", then "12-34"; the
        // split yields ["12", "34"], so the popup hides and onPinEntered gets "12-34". OK on "12-"
        // splits to just ["12"] because String.split drops trailing empty strings, so a toast asks
        // for the PIN.
        if (view.getTag().toString().equalsIgnoreCase(KEYBOARD_TAG_OK) && !security) {
            if (!this.pin.toString().contains(PIN_SEPARATOR)) {
                this.pin.append(PIN_SEPARATOR);
                setElementsCorrectValue(this.pin.toString());
            } else {
                String[] elements = this.pin.toString().split(PIN_SEPARATOR);
                if (elements.length == 2) {
                    this.popup.setVisibility(View.GONE);
                    ((PinEnteredListener)fragment).onPinEntered(this.pin.toString());
                } else {
                    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.popup_keyboard_pin_can_not_be_empty), Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getTag().toString().equalsIgnoreCase(KEYBOARD_TAG_OK) && security) {
            // Security mode has no separator step; any non-empty code is submitted as is.
            if (this.pin.toString().length() > 0) {
                this.popup.setVisibility(View.GONE);
                ((PinEnteredListener)fragment).onPinEntered(this.pin.toString());
            } else {
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.popup_keyboard_pin_can_not_be_empty), Toast.LENGTH_LONG).show();
            }
        } else if (view.getTag().toString().equalsIgnoreCase(KEYBOARD_TAG_CLEAR)) {
            // Deleting may remove the separator, e.g. "12-" back to "12", which returns display
            // and highlight to the ID field.
            if (pin.length() > 0) {
                this.pin.setLength(this.pin.length() - 1);
            }

            if (security) {
                etKey.setText(this.pin.toString());
            } else {
                setElementsCorrectValue(this.pin.toString());
            }
        } else {
            this.pin.append(view.getTag().toString());

            if (security) {
                etKey.setText(this.pin.toString());
            } else {
                setElementsCorrectValue(this.pin.toString());
            }

        }
    }

    private void setElementsCorrectValue(String pin) {
        activeTag = TAG_ID;

        if (pin.length() == 0) {
            this.etId.setText("");
            this.etPin.setText("");
        } else if (!pin.contains(PIN_SEPARATOR)) {
            this.etId.setText(pin);
            this.etPin.setText("");
        } else if (pin.startsWith(PIN_SEPARATOR)) {
            // Reached when OK is pressed with an empty buffer ("" becomes "-"); this replaces the
            // field itself, not the parameter, so the lone separator is discarded and entry
            // restarts at the ID.
            this.pin = new StringBuilder();
            this.etId.setText("");
            this.etPin.setText("");
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.popup_keyboard_user_id_can_not_be_empty), Toast.LENGTH_LONG).show();
        } else {
            // Only a separator after a non-empty ID moves the highlight to the PIN field.
            activeTag = TAG_PIN;
            String[] elements = pin.split(PIN_SEPARATOR);
            this.etId.setText(elements[0]);

            if (elements.length == 2) {
                this.etPin.setText(elements[1]);
            } else {
                this.etPin.setText("");
            }
        }

        changeElementUnderlineColor();
    }

    private void changeElementUnderlineColor() {
        // mutate() gives this view its own drawable state so the tint does not spread to other
        // views sharing the background; the active field gets a white underline and text, the
        // other the popup_download underline and hint-colored text.
        this.etId.getBackground().mutate().setColorFilter(fragment.getResources().getColor(activeTag.equals(TAG_ID) ? R.color.colorWhite : R.color.color_popup_download), PorterDuff.Mode.SRC_ATOP);
        this.etId.setTextColor(ContextCompat.getColor(fragment.getActivity(), activeTag.equals(TAG_ID) ? R.color.colorWhite : R.color.colorHint));

        this.etPin.getBackground().mutate().setColorFilter(fragment.getResources().getColor(activeTag.equals(TAG_PIN) ? R.color.colorWhite : R.color.color_popup_download), PorterDuff.Mode.SRC_ATOP);
        this.etPin.setTextColor(ContextCompat.getColor(fragment.getActivity(), activeTag.equals(TAG_PIN)? R.color.colorWhite : R.color.colorHint));
    }
}

/*
 * Runs the attendance check-in screen. A user taps one of up to seven status buttons, then
 * identifies by NFC card, PIN or QR code, and manageUserCheck receives the active status, the
 * selected location and a small JSON payload. The countDownTimerUtil timeout bounds how long a
 * tapped status stays selected, while a long-pressed status stays locked until the cancel label is
 * clicked. A long press on the settings icon toggles a security mode in which status taps build a
 * key sequence that a second long press checks. The blinking-timer hooks then restore either the
 * locked-status screen or the idle screen, using the shared fields activeStatus, activeButton,
 * securityProtocol and statusLockedProtocol.
 */
package com.briretix.hr.worktimemobilelan.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.briretix.hr.ledcolorchangelibrary.AvailableActionsEnum;
import com.briretix.hr.ledcolorchangelibrary.LedColorChange;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.adapters.CustomSpinnerAdapter;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceStatusCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.CompanyConfigCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.enums.QRCodeCaller;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.CountDownTimerListener;
import com.briretix.hr.worktimemobilelan.popups.PopupWhichStatusToChoose;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.CountDownTimerUtil;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.ManageCardUIDUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.SoundManager;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUserEntry extends BaseFragmentUserEntry implements AdapterView.OnItemSelectedListener {

    /**
     * Shown while no status is selected and hidden while llUserCheckContainer is shown; every path
     * that selects or clears a status swaps the two.
     */
    private LinearLayout llFoodContainer;

    /**
     * Selection timeout; nfcLogic treats a running timer as proof that an unlocked status is
     * selected.
     */
    private CountDownTimerUtil countDownTimerUtil;
    /**
     * Lists every stored status, filled by initStatusButtons; NFC scans are ignored while it is
     * shown.
     */
    private PopupWhichStatusToChoose popupWhichStatusToChoose;
    // Whether the selected status stays active after a check (set by a long click)
    private boolean statusLockedProtocol = false;
    // Secret key sequence for entering configuration
    private String buttonPassKey = "";

    /**
     * Shows the remaining seconds or a cancel label, and clicking it cancels any selection or
     * security mode.
     */
    private TextView tvTimeoutLeft;
    private TextView tvStatusChoosed;

    /**
     * The highlighted status button, or null when none is selected; blinking after a check
     * recolors this view.
     */
    private LinearLayout activeButton;

    private Spinner spiLocation;
    private LinearLayout llLocation;
    /**
     * Parsed from preferences; its order matches the spinner positions used in onItemSelected.
     */
    private List<CustomSpinnerAdapter.SpinnerData> locationSpinnerData;

    @Override
    public View provideYourFragmentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_entry, parent, false);
    }

    @Override
    public void initViewWidgets() {

        // Both helpers must exist before the listeners below and initStatusButtons use them.
        countDownTimerUtil = new CountDownTimerUtil();
        popupWhichStatusToChoose = new PopupWhichStatusToChoose(getActivity(), rootView);

        securityProtocol = false;

        tvTimeoutLeft = (TextView) rootView.findViewById(R.id.tv_timeout_left);
        tvTimeoutLeft.setOnClickListener(new DefaultLayoutOnClickListener());

        View llStartStateDialog = rootView.findViewById(R.id.rl_which_status_to_choose);
        llStartStateDialog.setOnClickListener(new DefaultLayoutOnClickListener());

        tvStatusChoosed = (TextView) rootView.findViewById(R.id.tv_status_choosed);

        View llQrCode = rootView.findViewById(R.id.ll_qr_code);
        llQrCode.setOnClickListener(new DefaultLayoutOnClickListener());

        handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_choose_status));

        llFoodContainer = (LinearLayout) rootView.findViewById(R.id.ll_food_container);

        // Checked parse errors are rethrown unchecked, so a malformed location list stops view
        // setup.
        try {
            initLocationSpinner();
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        initializeSecurityTyping();
        // JSONException from a malformed status map preference is rethrown unchecked, as with the
        // location list.
        try {
            initStatusButtons();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hides the location row unless the "hasLocation" config exists, is not "false" and the
     * location list preference is non-empty. Example: "hasLocation" is "true" and the list holds
     * two entries, so the row shows and the first entry's id is used.
     */
    private void initLocationSpinner() throws JsonProcessingException {
        llLocation = rootView.findViewById(R.id.ll_location);
        CompanyConfig hasLocation = CompanyConfigCRUD.getByConfigName("hasLocation");
        if (hasLocation == null || hasLocation.configValue.equals("false"))
            llLocation.setVisibility(View.GONE);
        else {
            String locations = PreferencesUtil.getStringPreference(this.requireContext(),
                    Constants.PREF_LOCATION_LIST);
            Log.d("TESTER", "locations: " + locations);
            if (locations == null || locations.length() == 0)
                llLocation.setVisibility(View.GONE);
            else {
                llLocation.setVisibility(View.VISIBLE);
                locationSpinnerData = Constants.mapper.readValue(locations, new TypeReference<List<CustomSpinnerAdapter.SpinnerData>>() {});
                // Preselects the first entry so selectedLocationId is set even before the spinner
                // reports a selection.
                selectedLocationId = locationSpinnerData.get(0).id;
                spiLocation = (Spinner) rootView.findViewById(R.id.spi_location);
                spiLocation.setOnItemSelectedListener(this);
                CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(this.requireContext(), locationSpinnerData);
                spiLocation.setAdapter(customAdapter);
            }
        }
    }

    /**
     * Long press on the settings icon has three outcomes. Outside security mode with a selection
     * timer running it is refused and returns false, leaving the press unconsumed. Inside security
     * mode it leaves the mode and compares the collected key, opening configuration on a match.
     * Otherwise it enters the mode.
     */
    private void initializeSecurityTyping() {
        ivSettings.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if(FragmentUserEntry.this.securityProtocol == false && FragmentUserEntry.this.countDownTimerUtil.isTimerRunning()) {
                    Toast.makeText(getActivity(),
                            getString(R.string.fragment_user_toast_enable_security_protocol),
                            Toast.LENGTH_LONG)
                            .show();
                    return false;
                }
                if(FragmentUserEntry.this.securityProtocol) {
                    // Stops the 16-second security timer so its onFinish does not also run for
                    // this session.
                    FragmentUserEntry.this.countDownTimerUtil.pauseTimer();
                    FragmentUserEntry.this.securityProtocol = false;
                    tvTimeoutLeft.setVisibility(View.GONE);
                    if(buttonPassKey.equals(Constants.SECURITY_ADMIN_PASS_PHRASE)) {
                        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                        ((MainActivity)getActivity()).goToConfigurationFragment();
                    }
                    else {
                        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ERROR);
                        handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_enter_pin_error));
                        // 2000 ms total with unused 1000 ms ticks; only onFinish matters,
                        // restoring the LED and prompt after two seconds of error display.
                        new CountDownTimer(2000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {}

                            @Override
                            public void onFinish() {
                                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                                handleStatusContainers(getActivity().getString(R.string.fragment_user_status_choose_status));
                            }

                        }.start();
                    }
                    // Cleared after both outcomes so the next attempt starts from an empty
                    // sequence.
                    buttonPassKey = "";
                }
                else {
                    FragmentUserEntry.this.securityProtocol = true;
                    handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_enter_pin));
                    buttonPassKey = "";

                    tvTimeoutLeft.setVisibility(View.VISIBLE);
                    LedColorChange.changeActiveLedColor(AvailableActionsEnum.IDLE);
                    // TimerListener.onFinish leaves security mode if no second long press arrives
                    // within 16000 ms.
                    FragmentUserEntry.this.countDownTimerUtil.startTimer(new TimerListener(), 16000);
                }
                return true;
            }
        });
    }

    private void initStatusButtons() throws JSONException {
        // Collectors.toMap throws IllegalStateException if two statuses share a status code, so
        // codes must be unique.
        List<AttendanceStatus> statuses = AttendanceStatusCRUD.getAll();
        STATUSES_HMAP = statuses.stream().collect(Collectors.toMap(AttendanceStatus::getStatus, s -> s));

        // A missing preference falls back to "{}", which hides every slot.
        JSONObject statusPosition = new JSONObject(PreferencesUtil.getStringPreference(getActivity(), Constants.PREF_STATUS_MAP, "{}"));

        // Slots 1 to 7 map to the views ll_status_N, tv_status_N and iv_status_N. The stored
        // status map uses the slot number as a string key and a status code as an int value. Slots
        // missing from the map, or whose status is not stored, are hidden, and the default "{}"
        // hides all of them.
        for(int id = 1; id < 8; id++) {
            try {
                // View ids are resolved by name at runtime, so the layout must declare ids
                // ll_status_1 through ll_status_7.
                LinearLayout ll = (LinearLayout) rootView.findViewById(getResources().getIdentifier("ll_status_" + id, "id", getActivity().getPackageName()));

                if(statusPosition.has("" + id) && STATUSES_HMAP.containsKey(statusPosition.getInt("" + id))) {
                    AttendanceStatus status = STATUSES_HMAP.get(statusPosition.getInt("" + id));

                    ll.setVisibility(View.VISIBLE);
                    // Slot 7 gets no long-click listener, so its status can be tapped but never
                    // locked.
                    if(id != 7)
                        ll.setOnLongClickListener(new DefaultLongClickListener(status.getStatus(), ll));
                    ll.setOnClickListener(new DefaultClickListener(status.getStatus(), ll));

                    TextView textView = (TextView) rootView.findViewById(getResources().getIdentifier("tv_status_" + id, "id", getActivity().getPackageName()));
                    textView.setText(status.getLabel());

                    ImageView iv = (ImageView) rootView.findViewById(getResources().getIdentifier("iv_status_" + id, "id", getActivity().getPackageName()));
                    // The icon drawable is looked up by name, for example status code 3 resolves
                    // to drawable status_3.
                    iv.setBackgroundResource(getActivity().getResources().getIdentifier("status_" + status.status, "drawable", getActivity().getPackageName()));
                }
                else {
                    ll.setVisibility(View.GONE);
                }
            }
            catch (Exception ex) {

            }
        }

        // The popup gets the full status list, including statuses placed in no slot.
        popupWhichStatusToChoose.fillRecyclerVIewWithStatuses(statuses, STATUS_ICONS, STATUS_DESCRIPTIONS);
    }

    @Override
    public void reset() {
        resetActiveButtonState();
    }

    /**
     * In security mode only the timeout label and LED are reset, so the security prompt stays.
     * Otherwise the selection UI is cleared, and activeStatus is set to Integer.MIN_VALUE as the
     * no-status marker unless a locked status must survive.
     */
    private void resetActiveButtonState() {
        if(securityProtocol) {
            tvTimeoutLeft.setText("");
            tvTimeoutLeft.setVisibility(View.GONE);
            LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
        }
        else {
            tvTimeoutLeft.setText("");
            tvTimeoutLeft.setVisibility(View.GONE);
            tvStatusChoosed.setText("");
            tvStatusChoosed.setVisibility(View.GONE);
            llFoodContainer.setVisibility(View.VISIBLE);
            llUserCheckContainer.setVisibility(View.GONE);
            if(!statusLockedProtocol)
                activeStatus = Integer.MIN_VALUE;
        }
    }

    @Override
    public void handleStatusContainers(String tag) {
        handleStatusContainers(rlMessageContainer, tag);
    }

    @Override
    public void handleStatusContainers(String tag, String message) {
        handleStatusContainers(rlMessageContainer, tag, message);
    }

    /**
     * Even ticks show the result color and odd ticks the normal gradient, so tick 0 shows the
     * color, tick 1 the gradient and tick 2 the color again.
     */
    @Override
    public void handleButtonStatusColor(int tick, int statusColor) {
        if(activeButton == null)
            return;
        activeButton.setBackgroundResource(tick % 2 == 0 ? statusColor : R.drawable.drw_button_gradient);
    }

    @Override
    public void resetActiveButton() {
        if(activeButton != null) {
            activeButton.setBackgroundResource(R.drawable.drw_button_gradient);
        }
        // Cleared so later blinking calls return early instead of recoloring a stale button.
        activeButton = null;
    }

    @Override
    public void showCheckedUserName(String checkedUserName) {
        tvStatusCheckSuccessfulUser.setText(checkedUserName);
    }

    /**
     * Refused while blinkingTimer still runs from the previous check. An unlocked selection's
     * timer is stopped so it cannot reset the screen while the PIN is sent, and a locked status
     * keeps its state.
     */
    @Override
    public void onPinEntered(String pin) {
        if(blinkingTimer != null && blinkingTimer.isTimerRunning()) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_save_procedure_not_finished), Toast.LENGTH_LONG).show();
            return;
        }
        if(!statusLockedProtocol)
            countDownTimerUtil.pauseTimer();
        JSONObject pinToSend = new JSONObject();
        JSONUtil.addToJSONObject(pinToSend, "mdbPin", pin);
        ManageCardUIDUtil.manageUserCheck(this, activeStatus, selectedLocationId, pinToSend);
    }

    /**
     * Reuses the cancel label's click path, so dismissing the dialog fully cancels the current
     * selection.
     */
    @Override
    public void onDialogDismissed() {
        tvTimeoutLeft.performClick();
    }

    /**
     * Handles the cancel label, the status popup trigger and the QR button.
     */
    class DefaultLayoutOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The cancel label is handled before the security check, so it also ends security mode
            // and unlocks a locked status.
            if(v.getId() == R.id.tv_timeout_left) {
                pauseTimer();
                securityProtocol = false;
                statusLockedProtocol = false;
                resetActiveButtonState();
                resetActiveButton();
                popupPinKeyboard.dissmiss();
                llFoodContainer.setVisibility(View.VISIBLE);
                llUserCheckContainer.setVisibility(View.GONE);
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_choose_status));
                return;
            }

            // Every other click is refused during security mode so it cannot change the screen
            // mid-sequence.
            if (securityProtocol) {
                Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_ignore_security_protocol), Toast.LENGTH_LONG).show();
                return;
            }

            switch (v.getId()) {
                case R.id.rl_which_status_to_choose:
                    popupWhichStatusToChoose.show();
                    break;

                // Turns the LED off, stops the selection timer and hides the selection UI before
                // the scanner starts. activeStatus is kept for the QR check.
                case R.id.ll_qr_code:
                    LedColorChange.changeActiveLedColor(AvailableActionsEnum.OFF);
                    FragmentUserEntry.this.countDownTimerUtil.pauseTimer();
                    llFoodContainer.setVisibility(View.VISIBLE);
                    llUserCheckContainer.setVisibility(View.GONE);
                    tvStatusChoosed.setVisibility(View.GONE);
                    tvTimeoutLeft.setVisibility(View.GONE);
                    callQRCodeActivity(QRCodeCaller.ATTENDANCE);
                    break;
            }
        }
    }

    /**
     * Locks a status using the fixed-status drawable and LOCKED_ACTION LED. No timer is started,
     * so the selection lasts until canceled, and the label shows plain cancel text without a
     * countdown.
     */
    class DefaultLongClickListener implements View.OnLongClickListener {

        private int status;
        private LinearLayout ll;

        public DefaultLongClickListener(int status, LinearLayout ll) {
            this.status = status;
            this.ll = ll;
        }

        @Override
        public boolean onLongClick(View v) {
            if(!FragmentUserEntry.this.securityProtocol) {
                statusButtonClickFunctionality(status, ll, R.drawable.drw_button_gradient_fixed_status, true, AvailableActionsEnum.LOCKED_ACTION);
                tvTimeoutLeft.setText(FragmentUserEntry.this.getString(R.string.fragment_user_entity_cancel));
            }
            // Consumes the press even when ignored in security mode, so no click follows it.
            return true;
        }
    }

    /**
     * Selects a status for one timed check, or in security mode adds to the key sequence.
     */
    class DefaultClickListener implements View.OnClickListener {

        private int status;
        private LinearLayout ll;

        public DefaultClickListener(int status, LinearLayout ll) {
            this.status = status;
            this.ll = ll;
        }

        @Override
        public void onClick(View view) {

            if(FragmentUserEntry.this.securityProtocol) {
                // Appends the status code's decimal digits, for example codes 1 and then 12 give
                // "112".
                buttonPassKey = buttonPassKey + ("" + status);
                return;
            }

            statusButtonClickFunctionality(status, ll, R.drawable.drw_button_gradient_clicked, false, AvailableActionsEnum.ACTION);

            // Stopping any running timer first means each tap restarts the countdown from full
            // length.
            if(FragmentUserEntry.this.countDownTimerUtil.isTimerRunning()) {
                FragmentUserEntry.this.countDownTimerUtil.pauseTimer();
            }
            // With "tickTimeout" at 10000 the selection timer runs 11000 ms.
            FragmentUserEntry.this.countDownTimerUtil.startTimer(new TimerListener(), CompanyConfigUtil.getLongValue("tickTimeout") + 1000);
        }
    }

    /**
     * Drives both the selection timeout and the security-mode timeout, and onFinish tells them
     * apart by securityProtocol.
     */
    class TimerListener extends CountDownTimerListener {
        public TimerListener() {
            countDownInterval = 1000;
        }
        public TimerListener(int countDownInterval) {
            this.countDownInterval = countDownInterval;
        }

        @Override
        public void onTick(long millisUntilFinish) {
            try {
                // The long is cast to int before dividing, so 10999 ms left with a 1000 ms
                // interval shows 10 seconds.
                FragmentUserEntry.this.tvTimeoutLeft.setText(getString(R.string.fragment_user_entity_cancel_with_timeout, ((int)millisUntilFinish / countDownInterval)));
                if(CompanyConfigUtil.getBooleanValue("enableSound"))
                    SoundManager.getInstance().playClickSound(Constants.AUDIO_TIMER_BEEP_SHORT);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            try {
                // A security timeout only leaves the mode, while a selection timeout clears the
                // button, the PIN keyboard and the selection UI. Both cases then restore the
                // prompt and active LED.
                if(FragmentUserEntry.this.securityProtocol) {
                    FragmentUserEntry.this.securityProtocol = false;
                    tvTimeoutLeft.setVisibility(View.GONE);
                }
                else {
                    resetActiveButtonState();
                    resetActiveButton();
                    if(popupPinKeyboard.isShown())
                        popupPinKeyboard.dissmiss();
                    llFoodContainer.setVisibility(View.VISIBLE);
                    llUserCheckContainer.setVisibility(View.GONE);
                }
                handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_choose_status));
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shared by tap and long press. The previous button is cleared first, and both timers are
     * stopped so neither can reset the new selection. The new button is highlighted and
     * activeStatus and the lock flag are recorded. The status label is then looked up in
     * STATUSES_HMAP, so status must be one of its keys.
     */
    private void statusButtonClickFunctionality(int status, LinearLayout ll, int drawableId, boolean lockedStatus, AvailableActionsEnum ledColor) {
        if(activeButton != null) {
            resetActiveButtonState();
            resetActiveButton();
        }

        if(countDownTimerUtil != null)
            pauseTimer();
        // Stops any blinking still showing a previous check result before the new button is
        // highlighted.
        if(blinkingTimer != null) {
            blinkingTimer.pauseTimer();
        }
        ll.setBackgroundResource(drawableId);
        activeButton = ll;
        activeStatus = status;
        statusLockedProtocol = lockedStatus;
        tvStatusChoosed.setVisibility(View.VISIBLE);
        tvStatusChoosed.setText(
                getString(
                        R.string.fragment_user_entity_choosed_status,
                        STATUSES_HMAP.get(status).label.toUpperCase()
                )
        );
        tvTimeoutLeft.setVisibility(View.VISIBLE);
        LedColorChange.changeActiveLedColor(ledColor);
        handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_scan_card));
        llFoodContainer.setVisibility(View.GONE);
        llUserCheckContainer.setVisibility(View.VISIBLE);
    }

    public void pauseTimer() {
        if(countDownTimerUtil != null)
            countDownTimerUtil.pauseTimer();
    }

    /**
     * Ignored while the status popup is shown, and refused when no timer runs and no status is
     * locked, because that means nothing is selected. An unlocked selection is ended before
     * sending, and a locked one keeps its screen for the next scan.
     */
    @Override
    public void nfcLogic(String uid) {

        uid = removeLeadingZeros(uid);

        if (!validateLayoutOnNCFScan(uid))
            return;


        if(popupWhichStatusToChoose.isShown()) {
            Toast.makeText(getActivity(),
                    getString(R.string.fragment_user_toast_nfc_scan_ignored),
                    Toast.LENGTH_LONG)
                    .show();
        }
        else if(!countDownTimerUtil.isTimerRunning() && !statusLockedProtocol) {
            Toast.makeText(getActivity(),
                    getString(R.string.fragment_user_toast_status_not_selected),
                    Toast.LENGTH_LONG)
                    .show();
        }
        else {
            if(!statusLockedProtocol) {
                countDownTimerUtil.pauseTimer();
                llFoodContainer.setVisibility(View.VISIBLE);
                llUserCheckContainer.setVisibility(View.GONE);
            }
            // The payload key names the identification method, here "cardNum" holding the
            // zero-stripped uid.
            JSONObject cardToSend = new JSONObject();
            JSONUtil.addToJSONObject(cardToSend, "cardNum", uid);
            ManageCardUIDUtil.manageUserCheck(this, activeStatus, selectedLocationId, cardToSend);
        }
    }

    /**
     * On success the payload carries "qrCodeId" with the integer read from the QR JSON.
     */
    public void qrCodeAttendance(String result) {
        Log.d("TESTER", "result: " + result);
        try {
            // The QR content must be a JSON object with an integer "id". If parsing fails, no
            // check is sent: a toast says so and the screen returns as after a canceled scan.
            JSONObject qrCodeJson = new JSONObject(result);
            JSONObject toReturn = new JSONObject();
            JSONUtil.addToJSONObject(toReturn, "qrCodeId", qrCodeJson.getInt("id"));
            ManageCardUIDUtil.manageUserCheck(this, activeStatus, selectedLocationId, toReturn);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.manage_card_user_id_not_valid), Toast.LENGTH_LONG).show();
            qrCodeCanceled();
        }
    }

    /**
     * Reuses the blinking-finish path, so a canceled scan restores the locked screen when a status
     * is locked and the idle screen otherwise.
     */
    public void qrCodeCanceled() {
        handleBlinkingTimerFinish();
    }

    /**
     * Clears the selection UI before blinking starts, and a locked activeStatus survives this
     * reset.
     */
    @Override
    public void handleOnBeforeBlinkingTimer() {
        reset();
    }

    @Override
    public void handleBlinkingTimerTick(long totalTickTime, long countDownInterval, int resultColor) {
        // Integer division gives the tick number, for example 1500 and 500 give tick 3, an odd
        // tick showing the plain gradient.
        int tick = (int)(totalTickTime / countDownInterval);
        handleButtonStatusColor(tick, resultColor);
    }

    @Override
    public void handleBlinkingTimerFinish(){
        // Rebuilds the whole locked-status screen, because reset before blinking hid the label and
        // containers. STATUSES_HMAP must still hold activeStatus here.
        if(statusLockedProtocol) {
            if(activeButton != null) {
                activeButton.setBackgroundResource(R.drawable.drw_button_gradient_fixed_status);
            }
            tvTimeoutLeft.setText(getString(R.string.fragment_user_entity_cancel));
            tvTimeoutLeft.setVisibility(View.VISIBLE);
            tvStatusChoosed.setText(
                    getString(
                            R.string.fragment_user_entity_choosed_status,
                            STATUSES_HMAP.get(activeStatus).label.toUpperCase()
                    )
            );
            tvStatusChoosed.setVisibility(View.VISIBLE);
            llFoodContainer.setVisibility(View.GONE);
            llUserCheckContainer.setVisibility(View.VISIBLE);
            LedColorChange.changeActiveLedColor(AvailableActionsEnum.LOCKED_ACTION);
            handleStatusContainers(getActivity().getString(R.string.fragment_user_status_scan_card));
        }
        else {
            LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
            handleStatusContainers(getActivity().getString(R.string.fragment_user_status_choose_status));
            resetActiveButton();
        }
    }

    /**
     * Switches back to the food container while the keyboard shows. An unlocked selection gets a
     * fresh 11000 ms timer so the PIN can be typed before it expires, and a locked status needs no
     * timer.
     */
    @Override
    public void handlePinKeyboardOpen() {
        llFoodContainer.setVisibility(View.VISIBLE);
        llUserCheckContainer.setVisibility(View.GONE);
        if(!statusLockedProtocol) {
            if(countDownTimerUtil.isTimerRunning())
                countDownTimerUtil.pauseTimer();
            countDownTimerUtil.startTimer(new TimerListener(), 11000);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the same list given to the adapter, so the chosen entry's id becomes
        // selectedLocationId.
        selectedLocationId = locationSpinnerData.get(position).id;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

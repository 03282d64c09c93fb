/*
 * Drives a kiosk screen where a person picks an attendance status button and then identifies with
 * an NFC card or a PIN, which is passed with the chosen status to
 * ManageCardUIDUtil.manageUserCheck. A plain click selects a status for a timed window, and a long
 * click locks it so later scans keep using it until cancelled. A countdown timer clears the
 * selection when it runs out, and a short blinking timer shows the result colour and blocks new
 * scans and PINs while it runs. A long press on settings starts a hidden pass-key mode in which
 * status button presses are collected and compared with the admin pass phrase. Volley requests
 * refresh company config before the admin panel or configuration screen opens, and also check
 * COVID QR codes.
 */
package com.briretix.hr.worktimemobilelan.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.briretix.hr.ledcolorchangelibrary.AvailableActionsEnum;
import com.briretix.hr.ledcolorchangelibrary.LedColorChange;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.activity.QRCodeScannerActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceStatusCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.enums.QRCodeCaller;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.CountDownTimerListener;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.PinEnteredListener;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.StatusChangeListener;
import com.briretix.hr.worktimemobilelan.popups.PopupCovidStatus;
import com.briretix.hr.worktimemobilelan.popups.PopupNeedHelp;
import com.briretix.hr.worktimemobilelan.popups.PopupNfcAdminPanel;
import com.briretix.hr.worktimemobilelan.popups.PopupNfcCardNumber;
import com.briretix.hr.worktimemobilelan.popups.PopupPinKeyboard;
import com.briretix.hr.worktimemobilelan.popups.PopupProgressStatus;
import com.briretix.hr.worktimemobilelan.popups.PopupQRCode;
import com.briretix.hr.worktimemobilelan.popups.PopupServerStatus;
import com.briretix.hr.worktimemobilelan.popups.PopupSychronizationStatus;
import com.briretix.hr.worktimemobilelan.popups.PopupWhichStatusToChoose;
import com.briretix.hr.worktimemobilelan.popups.PopupWifiStatus;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.CountDownTimerUtil;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.ManageCardUIDUtil;
import com.briretix.hr.worktimemobilelan.utils.SoundManager;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;
import com.briretix.hr.worktimemobilelan.utils.database.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.widgets.UsbNfcScanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentUserEntryOld extends Fragment implements View.OnClickListener, StatusChangeListener, com.briretix.hr.worktimemobilelan.interfaces.listeners.BlinkingTimerListener, PinEnteredListener {

    /**
     * Default status table keyed by status number, holding six entries for keys 0 to 5;
     * initStatusButtons replaces it with the statuses read from the database, so lookups by
     * activeStatus use database rows.
     */
    public static Map<Integer, AttendanceStatus> STATUSES_HMAP = new HashMap<Integer, AttendanceStatus>() {{
        put(0, new AttendanceStatus(1, 0, "Dolazak", ""));
        put(1, new AttendanceStatus(2, 1, "Odlazak", ""));
        put(2, new AttendanceStatus(3, 2, "Pauza", ""));
        put(3, new AttendanceStatus(4, 3, "Službeni odlazak", ""));
        put(4, new AttendanceStatus(5, 4, "Poslovni dolazak", ""));
        put(5, new AttendanceStatus(6, 5, "Poslovni odlazak", ""));
    }};

    /**
     * Icon drawables keyed by status number 0 to 5, handed to the status chooser popup together
     * with the descriptions below.
     */
    public static Map<Integer, Integer> STATUS_ICONS = new HashMap<Integer, Integer>() {{
        put(0, R.drawable.ic_dolazak);
        put(1, R.drawable.ic_odlazak);
        put(2, R.drawable.ic_pauza);
        put(3, R.drawable.ic_sluzbeni_odlazak);
        put(4, R.drawable.ic_poslovni_dolazak);
        put(5, R.drawable.ic_poslovni_odlazak);
    }};

    public static Map<Integer, Integer> STATUS_DESCRIPTIONS = new HashMap<Integer, Integer>() {{
        put(0, R.string.status_description_dolazak);
        put(1, R.string.status_description_odlazak);
        put(2, R.string.status_description_pauza);
        put(3, R.string.status_description_sluzbeni_odlazak);
        put(4, R.string.status_description_poslovni_dolazak);
        put(5, R.string.status_description_poslovni_odlazak);
    }};

    private View rootView;
    private Fragment framgent;

    //USER INTERACTIVE WIDGETS - TEXT
    private TextView tvDate;
    private TextView tvTime;
    private TextView tvTimeoutLeft;
    private TextView tvStatusChoosed;
    private TextView tvStatusCheckSuccessfulUser;

    //USER INTERACTIVE WIDGETS - IMAGES
    private ImageView ivSettings;
    private ImageView ivBluetooth;
    private ImageView ivQrCodeScan;
    private ImageView ivCovidCheck;
    private ImageView ivSynchronizationStatus;
    private ImageView ivWifiStatus;
    private ImageView ivServerStatus;
    private LinearLayout rlPinKeyboard;

    //POPUPS
    private PopupWhichStatusToChoose popupWhichStatusToChoose;
    private PopupNfcAdminPanel popupNfcAdminPanel;
    private PopupNfcCardNumber popupNfcCardNumber;
    private PopupNeedHelp popupNeedHelp;
    private PopupSychronizationStatus popupSychronizationStatus;
    private PopupWifiStatus popupWifiStatus;
    private PopupServerStatus popupServerStatus;
    private PopupProgressStatus popupProgressStatus;
    private PopupPinKeyboard popupPinKeyboard;
    private PopupQRCode popupQRCode;
    private PopupCovidStatus popupCovidStatus;

    //OTHER WIDGETS
    private LinearLayout activeButton;
    private RelativeLayout rlMessageContainer;
    private CountDownTimerUtil countDownTimerUtil;
    private CountDownTimerUtil blinkingTimer;

    //FLAGS
    private boolean wifiConnected;
    /**
     * Integer.MIN_VALUE marks that no status is selected; it is the value passed on to
     * manageUserCheck if a scan somehow arrives without a selection.
     */
    private int activeStatus = Integer.MIN_VALUE;
    /**
     * True while the hidden pass-key mode runs; during it status button clicks append to
     * buttonPassKey instead of selecting a status, and most clicks and NFC scans are refused.
     */
    private boolean securityProtocol = false;
    /**
     * True while a status is locked by a long click; the locked status then survives resets and no
     * timeout clears it until the cancel text is tapped.
     */
    private boolean statusLockedProtocol = false;

    /**
     * Collects the status numbers of buttons pressed during pass-key mode, for example pressing
     * status 1, then 3, then 0 gives "130".
     */
    private String buttonPassKey = "";


    /**
     * Receives the local "NOW" broadcast and copies its "date" and "hours" extras to the clock
     * views; the null checks cover broadcasts that arrive before the views are bound.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tvDate != null)
                tvDate.setText(intent.getStringExtra("date"));
            if (tvTime != null)
                tvTime.setText(intent.getStringExtra("hours"));
        }
    };

    /**
     * Builds the view, creates every popup against the inflated root, binds widgets and shows the
     * initial sync icon; the popups must exist before initWidgets, since initStatusButtons fills
     * the status chooser.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        framgent = this;
        rootView = inflater.inflate(R.layout.fragment_user_entry, container, false);
        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
        countDownTimerUtil = new CountDownTimerUtil();
        // Each new view starts outside pass-key mode, even if the fragment instance held the flag
        // before.
        securityProtocol = false;

        UsbNfcScanner.prepareUsbNfcFunctionality(getActivity(), rootView);
        popupWhichStatusToChoose = new PopupWhichStatusToChoose(getActivity(), rootView);
        popupNfcAdminPanel = new PopupNfcAdminPanel(getActivity(), rootView);
        popupNfcCardNumber = new PopupNfcCardNumber(getActivity(), rootView);
        popupNeedHelp = new PopupNeedHelp(getActivity(), rootView);
        popupSychronizationStatus = new PopupSychronizationStatus(getActivity(), rootView);
        popupWifiStatus = new PopupWifiStatus(getActivity(), rootView);
        popupServerStatus = new PopupServerStatus(getActivity(), rootView);
        popupProgressStatus = new PopupProgressStatus(rootView);
        popupPinKeyboard = new PopupPinKeyboard(this, rootView);
        popupQRCode = new PopupQRCode(rootView);
        popupCovidStatus = new PopupCovidStatus(getActivity(), rootView);

        initWidgets();
        // Sync counts as complete only when no snapshot and no user attendance record has
        // uploadTime 0, that is, nothing waits for upload.
        synchronizationStatusLogic(SnapshotRecordCRUD.count(" WHERE uploadTime=0") == 0 && AttendanceRecordCRUD.count(" WHERE uploadTime=0 AND source_user>0") == 0);

        if (((MainActivity) getActivity()).isBluetoothEnabled())
            ((MainActivity) getActivity()).mBTService.isAvailable();

        return rootView;
    }

    /**
     * Binds the header icons, clock, status texts, PIN row and message container, routes their
     * clicks to onClick, hides the QR, COVID and Bluetooth icons unless config or the activity
     * enables them, and starts with the "choose status" message.
     */
    private void initWidgets() {
        ivSettings = rootView.findViewById(R.id.iv_settings);
        ivSynchronizationStatus = rootView.findViewById(R.id.iv_synchronization_status);
        ivWifiStatus = rootView.findViewById(R.id.iv_wifi_status);
        ivServerStatus = rootView.findViewById(R.id.iv_server_status);

        ivSettings.setOnClickListener(this);
        rootView.findViewById(R.id.iv_help).setOnClickListener(this);
        rootView.findViewById(R.id.iv_card_number).setOnClickListener(this);
        ivSynchronizationStatus.setOnClickListener(this);
        ivWifiStatus.setOnClickListener(this);
        ivServerStatus.setOnClickListener(this);

        ivQrCodeScan = rootView.findViewById(R.id.iv_qr_code_scan);
        ivQrCodeScan.setOnClickListener(this);
        ivQrCodeScan.setVisibility(CompanyConfigUtil.getBooleanValue("qrCodeScanButton") ? View.VISIBLE : View.GONE);

        ivCovidCheck = rootView.findViewById(R.id.iv_covid_check);
        ivCovidCheck.setOnClickListener(this);
        ivCovidCheck.setVisibility(CompanyConfigUtil.getBooleanValue("covidScan") ? View.VISIBLE : View.GONE);

        ivBluetooth = rootView.findViewById(R.id.iv_bluetooth);
        ivBluetooth.setVisibility(((MainActivity) getActivity()).isBluetoothEnabled() ? View.VISIBLE : View.GONE);
        ivBluetooth.setOnClickListener(this);

        tvDate = rootView.findViewById(R.id.tv_date);
        tvTime = rootView.findViewById(R.id.tv_time);
        tvStatusChoosed = rootView.findViewById(R.id.tv_status_choosed);

        rlPinKeyboard = rootView.findViewById(R.id.ll_pin_keyboard);
        rlPinKeyboard.setOnClickListener(this);
        tvTimeoutLeft = rootView.findViewById(R.id.tv_timeout_left);
        tvTimeoutLeft.setOnClickListener(this);
        tvStatusCheckSuccessfulUser = rootView.findViewById(R.id.tv_status_check_successful_user);

        //Status buttons
        rootView.findViewById(R.id.rl_which_status_to_choose).setOnClickListener(this);

        rlMessageContainer = rootView.findViewById(R.id.rl_message_container);

        handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_choose_status));

        initializeSecurityTyping();
        initStatusButtons();
        DeviceUtils.setCopyRightText(getActivity(), rootView);
    }

    /**
     * Long press on settings toggles pass-key mode: the first press starts a 16 second window, the
     * second press checks the collected key.
     */
    private void initializeSecurityTyping() {
        //Security block
        ivSettings.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A status countdown is already running, so pass-key mode is refused;
                        // returning false leaves the long click unconsumed, so Android also
                        // delivers the normal click to onClick.
                        if (!securityProtocol && countDownTimerUtil.isTimerRunning()) {
                            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_enable_security_protocol), Toast.LENGTH_LONG).show();
                            return false;
                        } else if (securityProtocol) {
                            countDownTimerUtil.pauseTimer();
                            securityProtocol = false;
                            tvTimeoutLeft.setVisibility(View.GONE);

                            // Match opens the configuration screen; a mismatch shows the PIN error
                            // and an error LED for two seconds before returning to the "choose
                            // status" message.
                            if (buttonPassKey.equals(Constants.SECURITY_ADMIN_PASS_PHRASE)) {
                                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                                ((MainActivity) getActivity()).goToConfigurationFragment();
                            } else {
                                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ERROR);
                                handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_enter_pin_error));

                                new CountDownTimer(2000, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                                        handleStatusContainers(getActivity().getString(R.string.fragment_user_status_choose_status));
                                    }
                                }.start();
                            }
                            // The key is cleared after every check, so each attempt starts from an
                            // empty key.
                            buttonPassKey = "";

                        } else {
                            securityProtocol = true;
                            handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_enter_pin));
                            buttonPassKey = "";
                            tvTimeoutLeft.setVisibility(View.VISIBLE);
                            LedColorChange.changeActiveLedColor(AvailableActionsEnum.IDLE);
                            // 10000 + 6000 gives 16000 ms; TimerListener ticks once per 1000 ms,
                            // so the cancel text counts down from about 16.
                            countDownTimerUtil.startTimer(new TimerListener(), 10000 + 6000);
                        }

                        return true;
                    }
                });
    }

    /**
     * Loads statuses from the database, rebuilds STATUSES_HMAP from them, and wires each one to
     * its button and label, found by the resource names "ll_status_" and "tv_status_" plus the
     * status number.
     */
    private void initStatusButtons() {
        // Init buttons from received enums
        LinearLayout ll;
        TextView tv;

        List<AttendanceStatus> statuses = AttendanceStatusCRUD.getAll();
        // Collectors.toMap throws IllegalStateException if two rows share the same status number,
        // so status values must be unique.
        STATUSES_HMAP = statuses.stream().collect(Collectors.toMap(AttendanceStatus::getStatus, status -> status));


        for (AttendanceStatus status : statuses) {
            // A status number with no matching layout id makes getIdentifier return 0,
            // findViewById return null, and the listener call below throw.
            ll = rootView.findViewById(getResources().getIdentifier("ll_status_" + status.getStatus(), "id", getActivity().getPackageName()));
            ll.setOnLongClickListener(new DefaultLongClickListener(status.getStatus(), ll));
            ll.setOnClickListener(new DefaultClickListener(status.getStatus(), ll));

            tv = rootView.findViewById(getResources().getIdentifier("tv_status_" + status.getStatus(), "id", getActivity().getPackageName()));
            tv.setText(status.getLabel());
        }

        // Init popup window
        popupWhichStatusToChoose.fillRecyclerVIewWithStatuses(statuses, STATUS_ICONS, STATUS_DESCRIPTIONS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This registration happens on every resume, is undone on pause, and screen time updates
        // arrive through it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("NOW"));
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        changeWifiStatus(DeviceUtils.checkConnection(getActivity()));
    }

    /**
     * Unregisters the same receiver that onResume registers, keeping the registrations paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Handles header icons, the PIN row, the status chooser and the cancel text; status buttons
     * have their own listeners.
     */
    @Override
    public void onClick(View view) {
        // The cancel text is checked before the pass-key guard so it still works in pass-key mode;
        // it stops the timer, leaves both modes, clears the selection, closes the PIN keyboard and
        // restores the idle message.
        if (view.getId() == R.id.tv_timeout_left) {
            pauseTimer();
            securityProtocol = false;
            statusLockedProtocol = false;
            resetActiveButtonState();
            resetActiveButton();
            popupPinKeyboard.dissmiss();
            rlPinKeyboard.setVisibility(View.GONE);
            LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
            handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_choose_status));
            return;
        }

        // In pass-key mode every other click is refused with a toast.
        if (securityProtocol) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_ignore_security_protocol), Toast.LENGTH_LONG).show();
            return;
        }

        switch (view.getId()) {
            case R.id.iv_covid_check:
                callQRCodeActivity(QRCodeCaller.COVID);
                break;
            case R.id.iv_qr_code_scan:
                callQRCodeActivity(QRCodeCaller.OTHER);
                break;
            case R.id.iv_card_number:
                popupNfcCardNumber.show();
                break;

            case R.id.iv_settings:
                getCompanyAdminCards();
                break;

            case R.id.iv_help:
                popupNeedHelp.show();
                break;

            case R.id.iv_server_status:
                popupServerStatus.show(MainActivity.hasConnection);
                break;

            case R.id.iv_synchronization_status:
                // Same rule as at start-up: no snapshot and no user attendance record has
                // uploadTime 0.
                popupSychronizationStatus.show(SnapshotRecordCRUD.count(" WHERE uploadTime=0") == 0 && AttendanceRecordCRUD.count(" WHERE uploadTime=0 AND source_user>0") == 0);
                break;

            case R.id.iv_wifi_status:
                popupWifiStatus.show(wifiConnected);
                break;

            // Opening the PIN keyboard hides the row and, unless a status is locked, restarts the
            // countdown at 11000 ms so the user gets about 11 seconds to type.
            case R.id.ll_pin_keyboard:
                rlPinKeyboard.setVisibility(View.GONE);
                if (!statusLockedProtocol) {
                    if (countDownTimerUtil.isTimerRunning())
                        countDownTimerUtil.pauseTimer();
                    countDownTimerUtil.startTimer(new TimerListener(), 5000 + 6000);
                }
                popupPinKeyboard.show();
                break;

            case R.id.rl_which_status_to_choose:
                popupWhichStatusToChoose.show();
                break;
        }
    }

    /**
     * Starts the scanner activity on the host activity with the caller value as an extra; the
     * result comes back through the activity under QR_CODE_SCANNER_REQ_CODE, and qrCodeRead
     * receives the scanned text.
     */
    private void callQRCodeActivity(QRCodeCaller caller) {
        Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
        intent.putExtra("caller", caller.getValue());
        getActivity().startActivityForResult(intent, Constants.QR_CODE_SCANNER_REQ_CODE);
    }

    /**
     * Clears the selection state first, then blinks the active button for 2100 ms at 700 ms steps
     * in the given colour; while this timer runs, new card scans and PINs are refused.
     */
    @Override
    public void onBeforeBlinkingTimerActionFinished(int resultColor) {
        reset();
        blinkingTimer = new CountDownTimerUtil();
        blinkingTimer.startTimer(new BlinkingTimerListener(700, resultColor), 2100);
    }

    /**
     * Sends the PIN with the active status to the same user check that card scans use, under the
     * key "mdbPin" instead of "cardNum".
     */
    @Override
    public void onPinEntered(String pin) {
        if (blinkingTimer != null && blinkingTimer.isTimerRunning()) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_save_procedure_not_finished), Toast.LENGTH_LONG).show();
            return;
        }

        // A locked status has no running countdown to pause.
        if (!statusLockedProtocol)
            countDownTimerUtil.pauseTimer();

        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "mdbPin", pin);

        ManageCardUIDUtil.manageUserCheck(this, activeStatus, 0, json);
    }

    /**
     * Closing the PIN dialog takes the same full cancel path as tapping the cancel text.
     */
    @Override
    public void onDialogDismissed() {
        tvTimeoutLeft.performClick();
    }

    /**
     * Clears only the selection fields and texts; the button background stays set so the blinking
     * timer can still colour it.
     */
    @Override
    public void reset() {
        resetActiveButtonState();
    }

    @Override
    public void handleStatusContainers(String tag) {
        handleStatusContainers(rlMessageContainer, tag);
    }

    @Override
    public void handleStatusContainers(String tag, String message) {
        // this screen has no error text view, so only the container changes
        handleStatusContainers(rlMessageContainer, tag);
    }

    /**
     * Even tick counts show the result colour and odd ones the default gradient, which makes the
     * button blink.
     */
    @Override
    public void handleButtonStatusColor(int tickCount, int buttonColor) {
        if (activeButton != null) activeButton.setBackgroundResource(tickCount % 2 == 0 ? buttonColor : R.drawable.drw_button_gradient);
    }

    /**
     * Clears activeButton as well as its background, so later blinking and reset calls leave that
     * button alone.
     */
    @Override
    public void resetActiveButton() {
        if (activeButton != null) activeButton.setBackgroundResource(R.drawable.drw_button_gradient);
        activeButton = null;
    }

    @Override
    public void showCheckedUserName(String fullName) {
        tvStatusCheckSuccessfulUser.setText(fullName);
    }

    /**
     * In pass-key mode only the countdown text and LED are reset; otherwise the chosen-status text
     * and PIN row are hidden too.
     */
    private void resetActiveButtonState() {
        if (securityProtocol) {
            tvTimeoutLeft.setText("");
            tvTimeoutLeft.setVisibility(View.GONE);
            LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
        } else {
            tvTimeoutLeft.setText("");
            tvTimeoutLeft.setVisibility(View.GONE);
            tvStatusChoosed.setText("");
            tvStatusChoosed.setVisibility(View.GONE);
            rlPinKeyboard.setVisibility(View.GONE);

            //status should not be reset with next status locked logic
            if (!statusLockedProtocol) activeStatus = Integer.MIN_VALUE;
        }
    }

    /**
     * The null check covers calls made before onCreateView creates the timer.
     */
    public void pauseTimer() {
        if (countDownTimerUtil != null){
            countDownTimerUtil.pauseTimer();
        }
    }

    /**
     * Before the views are bound this returns without storing the state, so wifiConnected only
     * tracks calls made after initWidgets.
     */
    public void changeWifiStatus(boolean isConnected) {
        if (ivWifiStatus == null) return;

        wifiConnected = isConnected;
        ivWifiStatus.setImageResource(isConnected ? R.drawable.ic_wifi : R.drawable.ic_wifi_off);
    }

    /**
     * Routes a scanned card UID, with leading zeros stripped, to whatever is open, in a fixed
     * order: the admin panel and card-number popups consume it, other popups, pass-key mode and a
     * running blink reject it, and otherwise it goes to the user check with the active status.
     */
    public void nfcLogic(String uid) {
        String strippedUID = removeLeadingZeros(uid);
        // These two popups are checked before the pass-key guard, so they still receive scans in
        // that mode.
        if (popupNfcAdminPanel.isShown()) {
            popupNfcAdminPanel.checkIfUidIsAdminCard(strippedUID);
            return;
        }

        if (popupNfcCardNumber.isShown()) {
            popupNfcCardNumber.setNfcCardNumberValue(strippedUID);
            return;
        }

        if (popupWhichStatusToChoose.isShown()) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_nfc_scan_ignored), Toast.LENGTH_LONG).show();
            return;
        }

        if (popupNeedHelp.isShown()) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_nfc_scan_ignored), Toast.LENGTH_LONG).show();
            return;
        }

        if (popupSychronizationStatus.isShown()) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_nfc_scan_ignored), Toast.LENGTH_LONG).show();
            return;
        }

        if (popupWifiStatus.isShown()) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_nfc_scan_ignored), Toast.LENGTH_LONG).show();
            return;
        }

        if (securityProtocol) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_nfc_scan_ignored_security_protocol_active), Toast.LENGTH_LONG).show();
            return;
        }

        // Blocks a second check while the result of the previous one is still blinking.
        if ((blinkingTimer != null && blinkingTimer.isTimerRunning())) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_save_procedure_not_finished), Toast.LENGTH_LONG).show();
            return;
        }

        // Without a running countdown or a locked status no status is selected, so the scan is
        // refused.
        if (!countDownTimerUtil.isTimerRunning() && !statusLockedProtocol) {
            Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_status_not_selected), Toast.LENGTH_LONG).show();
            return;
        }

        // A locked status keeps its PIN row visible for the next user; an unlocked one is used
        // once, so its timer and PIN row are cleared.
        if (!statusLockedProtocol) {
            countDownTimerUtil.pauseTimer();
            rlPinKeyboard.setVisibility(View.GONE);
        }

        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "cardNum", strippedUID);

        ManageCardUIDUtil.manageUserCheck(this, activeStatus, 0, json);
    }

    /**
     * Strips leading zeros one at a time by recursion, for example "00123" becomes "123"; an
     * all-zero UID such as "000" becomes "".
     */
    private String removeLeadingZeros(String UID) {
        if (UID.length() == 0) return "";
        if (!UID.startsWith("0")) return UID;

        return removeLeadingZeros(UID.substring(1));
    }

    /**
     * ivSynchronizationStatus must already be bound, so this works only after initWidgets.
     */
    public void synchronizationStatusLogic(boolean syncSuccessful) {
        ivSynchronizationStatus.setImageResource(syncSuccessful ? R.drawable.ic_sync : R.drawable.ic_sync_problem);
    }

    public void serverStatusLogic() {
        ivServerStatus.setImageResource(MainActivity.hasConnection ? R.drawable.ic_server_on : R.drawable.ic_server_off);
    }

    public void bluetoothStatusLogic(boolean clientConnected) {
        ivBluetooth.setImageResource(clientConnected ? R.drawable.ic_bluetooth_on : R.drawable.ic_bluetooth_off);
    }

    /**
     * Shows the child of the container whose tag equals key and hides every other child; each
     * child must carry a tag, since a null tag throws on toString.
     */
    private void handleStatusContainers(ViewGroup rlGroup, String key) {
        for (int i = 0; i < rlGroup.getChildCount(); i++) {
            View view = rlGroup.getChildAt(i);
            if (view.getTag().toString().equals(key))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes company config from the server, keyed by the device UUID, then opens the admin NFC
     * panel; the panel opens after success, a non-success status, a parse error or a network error
     * alike.
     */
    private void getCompanyAdminCards() {
        popupProgressStatus.show(R.string.fragment_user_get_admin_card_data);

        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "mobileUID", DeviceUtils.findDeviceUUID(getActivity()));

        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject result) {
                try {
                    int status = result.getInt("status");


                    // Config is applied only when status equals the success code; the "result"
                    // string is read by Jackson as a list of CompanyConfig.
                    if (status == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                        List<CompanyConfig> responseConfig = Constants.mapper.readValue(result.getString("result"), new TypeReference<List<CompanyConfig>>() {
                        });
                        CompanyConfigUtil.checkForChanges(responseConfig);
                    }

                } catch (Exception e) {
                }
                // Runs outside the try, so the progress popup closes and the panel opens even when
                // parsing throws.
                popupProgressStatus.dismiss();
                popupNfcAdminPanel.show();
            }

            @Override
            public void VolleyOnErrorResponse(Exception e) {
                popupProgressStatus.dismiss();
                popupNfcAdminPanel.show();
                Log.d("TESTER", e.toString());
            }
        }, json, getActivity(), "getCompanyAdminCards", DatabaseHelperUtil.getQueue());
    }

    /**
     * Same refresh as getCompanyAdminCards, but it applies the config when the "result" array is
     * non-empty rather than checking a status code, and it always goes on to the configuration
     * screen.
     */
    public void getCompanyConfiguration() {
        popupProgressStatus.show(R.string.main_activity_get_company_config);

        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "mobileUID", DeviceUtils.findDeviceUUID(getActivity()));

        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject result) {
                try {
                    JSONArray resultArray = result.getJSONArray("result");

                    // An empty array leaves stored config unchanged; a missing "result" throws and
                    // skips straight to the navigation below.
                    if (resultArray.length() > 0) {
                        List<CompanyConfig> responseConfig = Constants.mapper.readValue(result.getString("result"), new TypeReference<List<CompanyConfig>>() {
                        });
                        CompanyConfigUtil.checkForChanges(responseConfig);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupProgressStatus.dismiss();
                ((MainActivity) getActivity()).goToConfigurationFragment();
            }

            @Override
            public void VolleyOnErrorResponse(Exception e) {
                popupProgressStatus.dismiss();
                ((MainActivity) getActivity()).goToConfigurationFragment();
            }
        }, json, getActivity(), "getCompanyConfig", DatabaseHelperUtil.getQueue());
    }

    /**
     * COVID codes are checked by the server; OTHER and any other caller value show the raw code in
     * a popup.
     */
    public void qrCodeRead(QRCodeCaller caller, String qrCode) {
        switch (caller) {
            case COVID:
                handleCovidQrCode(qrCode);
                break;
            case OTHER:
            default:
                popupQRCode.show(qrCode);
                break;
        }
    }

    /**
     * Posts the scanned code with the COVID timeout and shows the server's JSON reply in the
     * status popup.
     */
    private void handleCovidQrCode(final String qrCode) {
        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "code", qrCode);

        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject result) {
                popupCovidStatus.show(result);
            }

            @Override
            public void VolleyOnErrorResponse(Exception e) {
                JSONObject json = new JSONObject();
                JSONUtil.addToJSONObject(json, "valid", false);
                popupCovidStatus.show(json);
            }
        }, json, getActivity(), "https://gateway.attendance.example/covid/cc",
                DatabaseHelperUtil.getQueue(), Constants.COVID_SERVER_URL_TIMEOUT);
    }

    /**
     * Countdown callbacks for a selected status or pass-key mode; the default step is 1000 ms, so
     * each tick shows whole seconds left.
     */
    public class TimerListener extends CountDownTimerListener {

        public TimerListener() {
            countDownInterval = 1000;
        }

        public TimerListener(int countDownInterval) {
            this.countDownInterval = countDownInterval;
        }

        @Override
        public void onTick(long l) {
            try {
                // Remaining time is divided by the step, for example 8000 ms left at a 1000 ms
                // step shows 8; the beep plays only when config enableSound is true.
                tvTimeoutLeft.setText(getString(R.string.fragment_user_entity_cancel_with_timeout, (int) l / countDownInterval));
                if (CompanyConfigUtil.getBooleanValue("enableSound"))
                    SoundManager.getInstance().playClickSound(Constants.AUDIO_TIMER_BEEP_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            try {
                // When time runs out in pass-key mode, the mode ends without checking the key;
                // otherwise the selected status, button highlight and PIN entry are cleared.
                if (securityProtocol) {
                    securityProtocol = false;
                    tvTimeoutLeft.setVisibility(View.GONE);
                } else {
                    resetActiveButtonState();
                    resetActiveButton();
                    if (popupPinKeyboard.isShown()) popupPinKeyboard.dissmiss();
                    rlPinKeyboard.setVisibility(View.GONE);
                }
                handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_choose_status));
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blink callbacks after a check; the tick count from remaining time over the step picks the
     * colour, for example 1400 ms left at 700 ms gives 2, even, so the result colour shows.
     */
    public class BlinkingTimerListener extends CountDownTimerListener {

        private int resultColor;

        public BlinkingTimerListener(int resultColor) {
            this.countDownInterval = 1000;
            this.resultColor = resultColor;
        }

        public BlinkingTimerListener(long countDownInterval, int resultColor) {
            this.countDownInterval = countDownInterval;
            this.resultColor = resultColor;
        }

        @Override
        public void onTick(long l) {
            int tickCount = (int) (l / countDownInterval);
            handleButtonStatusColor(tickCount, resultColor);
        }

        @Override
        public void onFinish() {
            // After the blink a locked status is restored, with its fixed background, cancel text,
            // chosen label, PIN row and "scan card" message, ready for the next person; an
            // unlocked one returns to the idle screen.
            if (statusLockedProtocol) {
                if (activeButton != null)
                    activeButton.setBackgroundResource(R.drawable.drw_button_gradient_fixed_status);
                tvTimeoutLeft.setText(getString(R.string.fragment_user_entity_cancel));
                tvTimeoutLeft.setVisibility(View.VISIBLE);
                tvStatusChoosed.setText(getString(R.string.fragment_user_entity_choosed_status, STATUSES_HMAP.get(activeStatus).label.toUpperCase()));
                tvStatusChoosed.setVisibility(View.VISIBLE);
                rlPinKeyboard.setVisibility(View.VISIBLE);
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.LOCKED_ACTION);
                FragmentUserEntryOld.this.handleStatusContainers(getActivity().getString(R.string.fragment_user_status_scan_card));
            } else {
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                FragmentUserEntryOld.this.handleStatusContainers(getActivity().getString(R.string.fragment_user_status_choose_status));
                resetActiveButton();
            }
        }
    }

    /**
     * Short click on a status button: in pass-key mode it appends the status number to the key,
     * otherwise it selects that status for one timed window.
     */
    public class DefaultClickListener implements View.OnClickListener {

        private int status;
        private LinearLayout ll;

        public DefaultClickListener(int status, LinearLayout ll) {
            this.status = status;
            this.ll = ll;
        }

        @Override
        public void onClick(View v) {
            if (securityProtocol) {
                // No selection and no timer happen in pass-key mode; the button acts only as a key
                // digit.
                buttonPassKey += ("" + status);

            } else {
                statusButtonClickFunctionality(status, ll,
                        R.drawable.drw_button_gradient_clicked,
                        false,
                        AvailableActionsEnum.ACTION);

                // The timer restarts on every click, so clicking another status gives a fresh
                // window of config tickTimeout plus 1000 ms.
                if (countDownTimerUtil.isTimerRunning())
                    countDownTimerUtil.pauseTimer();
                countDownTimerUtil.startTimer(new TimerListener(),
                        CompanyConfigUtil.getLongValue("tickTimeout") + 1000);
            }
        }
    }

    /**
     * Long click locks a status with a fixed background and no countdown, so it stays selected
     * until the cancel text is tapped.
     */
    public class DefaultLongClickListener implements View.OnLongClickListener {

        private int status;
        private LinearLayout ll;

        public DefaultLongClickListener(int status, LinearLayout ll) {
            this.status = status;
            this.ll = ll;
        }

        @Override
        public boolean onLongClick(View v) {
            // Ignored in pass-key mode; returning true either way consumes the long press so the
            // short-click listener does not also run.
            if (!securityProtocol) {
                statusButtonClickFunctionality(status, ll,
                        R.drawable.drw_button_gradient_fixed_status,
                        true,
                        AvailableActionsEnum.LOCKED_ACTION);
                tvTimeoutLeft.setText(getString(R.string.fragment_user_entity_cancel));
            }
            return true;
        }
    }

    /**
     * Shared selection step for click and long click: clears any previous button, stops both
     * timers, highlights the new button, stores the status and lock flag, and shows the chosen
     * label, "scan card" message and PIN row.
     */
    private void statusButtonClickFunctionality(final int status, final LinearLayout ll,
                                                final int activeButtonBackground,
                                                final boolean statusLockedProtocol,
                                                final AvailableActionsEnum ledColor) {
        // Clearing first ensures only one button is highlighted at a time.
        if (activeButton != null) {
            resetActiveButtonState();
            resetActiveButton();
        }

        // Pausing the blinking timer stops a previous result blink from recolouring the newly
        // chosen button.
        if (countDownTimerUtil != null) pauseTimer();
        if (blinkingTimer != null) blinkingTimer.pauseTimer();

        ll.setBackgroundResource(activeButtonBackground);

        activeButton = ll;
        activeStatus = status;
        // The parameter shares its name with the field, so this. is needed to store the lock
        // state.
        this.statusLockedProtocol = statusLockedProtocol;

        tvStatusChoosed.setVisibility(View.VISIBLE);
        tvStatusChoosed.setText(getString(R.string.fragment_user_entity_choosed_status, STATUSES_HMAP.get(status).label.toUpperCase()));
        tvTimeoutLeft.setVisibility(View.VISIBLE);
        LedColorChange.changeActiveLedColor(ledColor);
        handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_scan_card));
        rlPinKeyboard.setVisibility(View.VISIBLE);
    }
}

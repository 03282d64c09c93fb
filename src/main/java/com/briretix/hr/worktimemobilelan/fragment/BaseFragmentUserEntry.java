/*
 * Runs the user entry screen of an attendance terminal as an abstract fragment. Subclasses supply
 * the layout, their own widgets, NFC handling, pin keyboard preparation and blinking timer
 * reactions. On view creation it builds the layout, sets the LED to active, prepares USB NFC,
 * creates every popup on the shared root view, binds the header icons and shows a sync icon
 * computed from records still waiting for upload. While resumed, a local "NOW" broadcast updates
 * the date and time. Header clicks and NFC scans are refused while securityProtocol is set, and
 * server calls go through VolleyUtil with callbacks that always dismiss the progress popup.
 */
package com.briretix.hr.worktimemobilelan.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.briretix.hr.ledcolorchangelibrary.AvailableActionsEnum;
import com.briretix.hr.ledcolorchangelibrary.LedColorChange;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.activity.QRCodeScannerActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.database.model.SnapshotRecord;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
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
import com.briretix.hr.worktimemobilelan.popups.PopupWifiStatus;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.CountDownTimerUtil;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;
import com.briretix.hr.worktimemobilelan.widgets.UsbNfcScanner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The first interface is written fully qualified because the nested class BlinkingTimerListener
 * below has the same simple name and would otherwise shadow it.
 */
public abstract class BaseFragmentUserEntry extends Fragment implements com.briretix.hr.worktimemobilelan.interfaces.listeners.BlinkingTimerListener, StatusChangeListener, PinEnteredListener {

    /**
     * Set from provideYourFragmentView in onCreateView; every popup and every findViewById lookup
     * in this class uses it, so it must be set first.
     */
    protected View rootView;

    private ImageView ivLogo;
    protected ImageView ivSettings;
    private ImageView ivSynchronizationStatus;
    private ImageView ivWifiStatus;
    private ImageView ivServerStatus;
    private ImageView ivQrCodeScan;
    private ImageView ivCovidCheck;
    private ImageView ivBluetooth;

    private TextView tvDate;
    private TextView tvTime;

    protected LinearLayout llUserCheckContainer;

    protected RelativeLayout rlMessageContainer;

    protected TextView tvStatusCheckSuccessfulUser;
    private TextView tvStatusCheckErrorUser;

    private PopupNfcAdminPanel popupNfcAdminPanel;
    private PopupNfcCardNumber popupNfcCardNumber;
    private PopupNeedHelp popupNeedHelp;
    private PopupSychronizationStatus popupSychronizationStatus;
    private PopupWifiStatus popupWifiStatus;
    private PopupServerStatus popupServerStatus;
    private PopupProgressStatus popupProgressStatus;
    /**
     * Protected so subclasses can drive the pin keyboard; it is built with this fragment rather
     * than the activity.
     */
    protected PopupPinKeyboard popupPinKeyboard;
    private PopupCovidStatus popupCovidStatus;
    private PopupQRCode popupQRCode;

    /**
     * Holds the last value passed to changeWifiStatus and feeds the wifi popup; it stays false if
     * changeWifiStatus runs before the wifi icon is bound.
     */
    private boolean wifiConnected;
    /**
     * Starts at Integer.MIN_VALUE, which is not a key of the status maps below; this class never
     * reads it, so its meaning is left to subclasses.
     */
    protected int activeStatus = Integer.MIN_VALUE;
    /**
     * Stays null until the first onBeforeBlinkingTimerActionFinished, which is why the NFC check
     * tests for null before asking whether it runs.
     */
    protected CountDownTimerUtil blinkingTimer;
    protected int selectedLocationId = 0;
    /**
     * Reset to false on every onCreateView; while true, header clicks and NFC scans are refused
     * with a toast.
     */
    protected boolean securityProtocol = false;

    /**
     * Keys 0 to 5 are shared with STATUS_ICONS and STATUS_DESCRIPTIONS, so one status key looks up
     * the status, its drawable and its description. In each entry the second constructor argument
     * equals the key and the first is the key plus one, e.g. key 2 holds (3, 2, ...).
     */
    public static Map<Integer, AttendanceStatus> STATUSES_HMAP = new HashMap<Integer, AttendanceStatus>(){{
        put(0, new AttendanceStatus(1, 0, "Dolazak", ""));
        put(1, new AttendanceStatus(2, 1, "Odlazak", ""));
        put(2, new AttendanceStatus(3, 2, "Pauza", ""));
        put(3, new AttendanceStatus(4, 3, "Službeni odlazak", ""));
        put(4, new AttendanceStatus(5, 4, "Poslovni dolazak", ""));
        put(5, new AttendanceStatus(6, 5, "Poslovni odlazak", ""));
    }};

    protected static Map<Integer, Integer> STATUS_ICONS = new HashMap<Integer, Integer>(){{
        put(0, R.drawable.status_0);
        put(1, R.drawable.status_1);
        put(2, R.drawable.status_2);
        put(3, R.drawable.status_3);
        put(4, R.drawable.status_4);
        put(5, R.drawable.status_5);
    }};

    protected static Map<Integer, Integer> STATUS_DESCRIPTIONS = new HashMap<Integer, Integer>(){{
        put(0, R.string.status_description_dolazak);
        put(1, R.string.status_description_odlazak);
        put(2, R.string.status_description_pauza);
        put(3, R.string.status_description_sluzbeni_odlazak);
        put(4, R.string.status_description_poslovni_dolazak);
        put(5, R.string.status_description_poslovni_odlazak);
    }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The returned layout must contain every id looked up in initWidgets, because most of those
     * views are used without a null check.
     */
    public abstract View provideYourFragmentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanseState) {
        rootView = provideYourFragmentView(inflater, parent, savedInstanseState);
        // Each new view starts with the security protocol off, even if a previous view of this
        // fragment left it on.
        securityProtocol = false;

        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
        UsbNfcScanner.prepareUsbNfcFunctionality(getActivity(), rootView);

        // All popups attach to the same root view, so validateLayoutOnNCFScan can ask each one
        // whether it is currently shown.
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

        // Base widgets are bound before the subclass hook, so initViewWidgets can use fields such
        // as ivSettings or llUserCheckContainer. Both must run before synchronizationStatusLogic,
        // which uses ivSynchronizationStatus.
        initWidgets();
        initViewWidgets();

        // Synced when no snapshot or user attendance records are still waiting for upload
        boolean initialSynchronizationStatus = SnapshotRecordCRUD.count(" WHERE uploadTime=0") == 0
                && AttendanceRecordCRUD.count(" WHERE uploadTime=0 AND source_user>0") == 0;

        // Example: with 0 snapshots and 2 user attendance records still at uploadTime 0, the flag
        // is false and the sync problem icon is shown.
        synchronizationStatusLogic(initialSynchronizationStatus);

        Log.d("TESTER", "active: " + ((MainActivity) getActivity()).isBluetoothEnabled());

        // The host activity must be a MainActivity; every cast here would otherwise throw
        // ClassCastException.
        if(((MainActivity) getActivity()).isBluetoothEnabled()) {
            ((MainActivity) getActivity()).mBTService.isAvailable();
        }

        return rootView;
    }

    /**
     * Called right after initWidgets, so base fields are already bound when a subclass sets up its
     * own views.
     */
    public abstract void initViewWidgets();

    @Override
    public void onResume () {
        super.onResume();
        // The receiver listens only for the "NOW" action and only while resumed, matching the
        // unregistration in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("NOW"));
        // Keeps the on-screen keyboard hidden whenever the screen comes back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Wifi and server icons are refreshed on every resume because they may have changed while
        // the fragment was paused.
        changeWifiStatus(DeviceUtils.checkConnection(getActivity()));
        serverStatusLogic();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered again on the next resume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Copies the "date" and "hours" extras into the header; the null checks cover a broadcast that
     * arrives before initWidgets has bound the text views.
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

    private void initWidgets() {
        ivSettings = (ImageView) rootView.findViewById(R.id.iv_settings);
        ivSynchronizationStatus = (ImageView) rootView.findViewById(R.id.iv_synchronization_status);
        ivWifiStatus = (ImageView) rootView.findViewById(R.id.iv_wifi_status);
        ivServerStatus = (ImageView) rootView.findViewById(R.id.iv_server_status);

        // Each clickable view gets its own PopupClickListener, which dispatches on the view id, so
        // a new header button needs a matching case there.
        ivSettings.setOnClickListener(new PopupClickListener());
        rootView.findViewById(R.id.iv_help).setOnClickListener(new PopupClickListener());
        rootView.findViewById(R.id.iv_card_number).setOnClickListener(new PopupClickListener());

        ivSynchronizationStatus.setOnClickListener(new PopupClickListener());
        ivWifiStatus.setOnClickListener(new PopupClickListener());
        ivServerStatus.setOnClickListener(new PopupClickListener());

        ivQrCodeScan = rootView.findViewById(R.id.iv_qr_code_scan);
        ivQrCodeScan.setOnClickListener(new PopupClickListener());
        // Shown only when the stored company config flag "qrCodeScanButton" is true; covidScan
        // below works the same way.
        ivQrCodeScan.setVisibility(CompanyConfigUtil.getBooleanValue("qrCodeScanButton") ?
                View.VISIBLE : View.GONE);

        ivCovidCheck = rootView.findViewById(R.id.iv_covid_check);
        ivCovidCheck.setOnClickListener(new PopupClickListener());
        ivCovidCheck.setVisibility(CompanyConfigUtil.getBooleanValue("covidScan") ?
                View.VISIBLE : View.GONE);

        ivBluetooth = (ImageView) rootView.findViewById(R.id.iv_bluetooth);
        // The Bluetooth icon is hidden when MainActivity reports Bluetooth as not enabled;
        // bluetoothStatusLogic only swaps its image.
        ivBluetooth.setVisibility(!((MainActivity) getActivity()).isBluetoothEnabled() ? View.GONE : View.VISIBLE);

        ivLogo = (ImageView) rootView.findViewById(R.id.iv_logo);
        // A tap on the logo loads every attendance and snapshot record, with an empty filter, and
        // writes their totals as JSON to WorkTimeApp/analytics.json in external storage.
        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("TESTER", "It's analytics time");
                List<AttendanceRecord> attendanceRecords = AttendanceRecordCRUD.getList("");
                Log.d("TESTER", "Attendance Records: " + attendanceRecords.size());
                List<SnapshotRecord> snapshotRecords = SnapshotRecordCRUD.getList("");
                Log.d("TESTER", "Snapshot Records: " + snapshotRecords.size());
                File folder = new File(Environment.getExternalStorageDirectory(), "WorkTimeApp");
                if(!folder.exists()) { folder.mkdirs();}
                JSONObject json = new JSONObject();
                JSONUtil.addToJSONObject(json, "attendanceRecordsTotal", attendanceRecords.size());
                JSONUtil.addToJSONObject(json, "snapshotRecordsTotal", snapshotRecords.size());
                File outputFile = new File(folder, "analytics.json");
                try {
                    // FileWriter without an append flag truncates the file, so each tap replaces
                    // the previous counts; an IOException is rethrown unchecked out of the click
                    // handler.
                    FileWriter out = new FileWriter(outputFile);
                    out.append(json.toString());
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        tvDate = (TextView) rootView.findViewById(R.id.tv_date);
        tvTime = (TextView) rootView.findViewById(R.id.tv_time);

        llUserCheckContainer = (LinearLayout) rootView.findViewById(R.id.ll_user_check_container);
        // The pin keyboard area uses the same listener, so it is also blocked while the security
        // protocol is active.
        rootView.findViewById(R.id.ll_pin_keyboard).setOnClickListener(new PopupClickListener());

        tvStatusCheckSuccessfulUser = (TextView) rootView.findViewById(R.id.tv_status_check_successful_user);
        tvStatusCheckErrorUser = (TextView) rootView.findViewById(R.id.tv_status_check_error_user);

        rlMessageContainer = (RelativeLayout) rootView.findViewById(R.id.rl_message_container);

        DeviceUtils.setCopyRightText(getActivity(), rootView);
    }

    /**
     * Called right before popupPinKeyboard.show() on a tap of the pin keyboard area, so a subclass
     * can prepare state first.
     */
    public abstract void handlePinKeyboardOpen();

    /**
     * Sends the device UUID as "mobileUID" to "getCompanyAdminCards". Whatever happens (success,
     * another status, a parse failure or a network error), the progress popup is dismissed and
     * then either the pin keyboard in admin mode (longPress) or the NFC admin panel opens, working
     * on whatever config is stored.
     */
    protected void getCompanyAdminCards(final boolean longPress) {
        popupProgressStatus.show(R.string.fragment_user_get_admin_card_data);
        JSONObject jsonRequest = new JSONObject();
        JSONUtil.addToJSONObject(jsonRequest, "mobileUID", DeviceUtils.findDeviceUUID(getActivity()));
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject result) {
                try {
                    int status = result.getInt("status");

                    if(status == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                        // Only a success status parses the "result" string into CompanyConfig
                        // objects and hands them to checkForChanges; other statuses leave the
                        // stored config as it is.
                        List<CompanyConfig> responseConfig = Constants.mapper.readValue(result.getString("result"), new TypeReference<List<CompanyConfig>>(){});
                        CompanyConfigUtil.checkForChanges(responseConfig);
                    }
                } catch (Exception ignored) {}
                popupProgressStatus.dismiss();
                if(longPress) {
                    popupPinKeyboard.show(true);
                } else {
                    popupNfcAdminPanel.show();
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception ex) {
                popupProgressStatus.dismiss();
                if(longPress) {
                    popupPinKeyboard.show(true);
                } else {
                    popupNfcAdminPanel.show();
                }
                Log.d("TESTER", ex.toString());
            }
        }, jsonRequest, getActivity(), "getCompanyAdminCards", DatabaseHelperUtil.getQueue());
    }

    /**
     * These three hooks are driven by the timer started in onBeforeBlinkingTimerActionFinished, in
     * that order: before, each tick, finish.
     */
    public abstract void handleOnBeforeBlinkingTimer();

    public abstract void handleBlinkingTimerTick(long millisUntilFinished, long countDownInterval, int resultColor);

    public abstract void handleBlinkingTimerFinish();

    /**
     * Each call runs the subclass hook, then replaces blinkingTimer with a new one. The listener
     * carries a 700 ms interval and startTimer gets 2100L, three times that interval. Since the
     * field always points to the latest timer, the NFC check sees whether the newest one is still
     * running.
     */
    @Override
    public void onBeforeBlinkingTimerActionFinished(int resultColor) {
        handleOnBeforeBlinkingTimer();
        blinkingTimer = new CountDownTimerUtil();
        blinkingTimer.startTimer(new BlinkingTimerListener(700, resultColor), 2100L);
    }

    /**
     * Started through the activity, so the result is delivered to the activity under
     * QR_CODE_SCANNER_REQ_CODE, with the caller value sent in the "caller" extra.
     */
    protected void callQRCodeActivity(QRCodeCaller caller) {
        Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
        intent.putExtra("caller", caller.getValue());
        getActivity().startActivityForResult(intent, Constants.QR_CODE_SCANNER_REQ_CODE);
    }

    /**
     * An inner (non-static) class so its callbacks can reach the fragment's abstract timer
     * handlers.
     */
    public class BlinkingTimerListener extends CountDownTimerListener {

        private int resultColor;

        /**
         * Defaults to a 1000 ms interval; this class itself only uses the two-argument
         * constructor.
         */
        public BlinkingTimerListener(int resultColor) {
            super();
            this.countDownInterval = 1000;
            this.resultColor = resultColor;
        }

        public BlinkingTimerListener(long countDownInterval, int resultColor) {
            super();
            this.countDownInterval = countDownInterval;
            this.resultColor = resultColor;
        }

        /**
         * Passes the remaining time together with the interval and result color given at
         * construction, so the subclass can time its blinking.
         */
        public void onTick(long millisUntilFinished) {
            handleBlinkingTimerTick(millisUntilFinished, countDownInterval, resultColor);
        }

        public void onFinish() {
            handleBlinkingTimerFinish();
        }
    }

    /**
     * The error text is set only when the error container is the active one; for any other
     * container errorMessage is ignored.
     */
    protected void handleStatusContainers(ViewGroup containerView, String activeContainer, String errorMessage) {
        handleStatusContainers(containerView, activeContainer);
        if(activeContainer.equals(getString(R.string.fragment_user_status_check_error))) {
            tvStatusCheckErrorUser.setText(errorMessage);
        }
    }

    /**
     * Shows the child whose tag string equals activeContainer and hides all others. Every child
     * must have a tag, since a null tag throws here. Example: children tagged A, B, C with "B"
     * leave only B visible; an unmatched name hides all three.
     */
    protected void handleStatusContainers(ViewGroup containerView, String activeContainer) {
        for(int i = 0; i < containerView.getChildCount(); i++ ) {
            View childView = containerView.getChildAt(i);
            if(childView.getTag().toString().equals(activeContainer)){
                childView.setVisibility(View.VISIBLE);
            } else {
                childView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when no popup takes the scan, the security protocol is off and no blinking
     * timer runs. The checks are ordered: an open admin panel checks the uid as an admin card, and
     * the card number popup takes it as its value. The other three popups, the security protocol
     * and a running timer only show a toast.
     */
    protected boolean validateLayoutOnNCFScan(String uidHex) {
        if(popupNfcAdminPanel.isShown()) {
            popupNfcAdminPanel.checkIfUidIsAdminCard(uidHex);
            return false;
        } if(popupNfcCardNumber.isShown()) {
            popupNfcCardNumber.setNfcCardNumberValue(uidHex);
            return false;
        } else if (popupNeedHelp.isShown()) {
            Toast.makeText(getActivity(),
                    getString(R.string.fragment_user_toast_nfc_scan_ignored),
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (popupSychronizationStatus.isShown()) {
            Toast.makeText(getActivity(),
                    getString(R.string.fragment_user_toast_nfc_scan_ignored),
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (popupWifiStatus.isShown()) {
            Toast.makeText(getActivity(),
                    getString(R.string.fragment_user_toast_nfc_scan_ignored),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        else if (securityProtocol) {
            Toast.makeText(getActivity(),
                    getString(R.string.fragment_user_toast_nfc_scan_ignored_security_protocol_active),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        else if (blinkingTimer != null && blinkingTimer.isTimerRunning()) {
            Toast.makeText(getActivity(),
                    getString(R.string.fragment_user_toast_save_procedure_not_finished),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Strips zeros one at a time by recursion, e.g. "000A1" becomes "00A1", then "0A1", then "A1".
     * An all-zero string such as "000" ends as "", and recursion depth equals the number of
     * leading zeros.
     */
    protected String removeLeadingZeros(String source) {
        if(source.length() == 0) {
            return "";
        }
        if(!source.startsWith("0")) {
            return source;
        }
        return removeLeadingZeros(source.substring(1));
    }

    /**
     * Sends the device UUID to "getCompanyConfig" and always ends at the configuration fragment,
     * whether the call succeeds or fails. A missing or non-array "result" throws inside the try,
     * is printed, and navigation still happens.
     */
    public void getCompanyConfiguration() {
        popupProgressStatus.show(R.string.main_activity_get_company_config);
        JSONObject jsonRequest = new JSONObject();
        JSONUtil.addToJSONObject(jsonRequest, "mobileUID", DeviceUtils.findDeviceUUID(getActivity()));
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject result) {
                try {
                    // Unlike the admin card call, success is judged by a non-empty "result" array
                    // rather than by the status field.
                    if (result.getJSONArray("result").length() > 0) {
                        List<CompanyConfig> responseConfig = Constants.mapper.readValue(result.getString("result"),
                                new TypeReference<List<CompanyConfig>>() {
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
            public void VolleyOnErrorResponse(Exception ex) {
                popupProgressStatus.dismiss();
                ((MainActivity) getActivity()).goToConfigurationFragment();
            }
        }, jsonRequest, getActivity(), "getCompanyConfig", DatabaseHelperUtil.getQueue());
    }

    public void synchronizationStatusLogic(boolean successfulSynchronization) {
        ivSynchronizationStatus.setImageResource(successfulSynchronization ? R.drawable.ic_sync : R.drawable.ic_sync_problem);
    }

    /**
     * Reads the static MainActivity.hasConnection, so the icon is only as current as the last call
     * of this method.
     */
    public void serverStatusLogic () {
        ivServerStatus.setImageResource(MainActivity.hasConnection ? R.drawable.ic_server_on : R.drawable.ic_server_off);
    }

    /**
     * ivBluetooth is bound in initWidgets, so this must only be called after onCreateView.
     */
    public void bluetoothStatusLogic (boolean success) {
        ivBluetooth.setImageResource(success ? R.drawable.ic_bluetooth_on : R.drawable.ic_bluetooth_off);
    }

    /**
     * The null guard makes calls before the view exists do nothing, and then wifiConnected is not
     * updated either.
     */
    public void changeWifiStatus(boolean successfulConnection) {
        if(ivWifiStatus == null) { return; }
        this.wifiConnected = successfulConnection;
        ivWifiStatus.setImageResource(successfulConnection ? R.drawable.ic_wifi : R.drawable.ic_wifi_off);
    }

    public abstract void nfcLogic(String nfcId);

    /**
     * The security protocol check comes before the switch, so while it is active no header action
     * runs at all.
     */
    public class PopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(securityProtocol) {
                Toast.makeText(getActivity(),
                        getString(R.string.fragment_user_toast_ignore_security_protocol),
                        Toast.LENGTH_LONG).show();
                return;
            }
            switch(view.getId()) {
                case R.id.iv_help:
                    popupNeedHelp.show();
                    break;
                case R.id.iv_card_number:
                    popupNfcCardNumber.show();
                    break;
                case R.id.iv_covid_check:
                    // The LED is turned off before opening the scanner; qrCodeRead and
                    // qrCodeCanceled set it back to active for the COVID and other callers.
                    LedColorChange.changeActiveLedColor(AvailableActionsEnum.OFF);
                    callQRCodeActivity(QRCodeCaller.COVID);
                    break;
                case R.id.iv_qr_code_scan:
                    LedColorChange.changeActiveLedColor(AvailableActionsEnum.OFF);
                    callQRCodeActivity(QRCodeCaller.OTHER);
                    break;
                case R.id.iv_settings:
                    // A short tap fetches admin cards and then opens the NFC admin panel; the pin
                    // keyboard path is only taken when getCompanyAdminCards gets true.
                    getCompanyAdminCards(false);
                    break;
                case R.id.iv_synchronization_status:
                    // Recomputed at click time with the same queries as in onCreateView, so the
                    // popup shows the current pending counts even if the icon is older.
                    boolean successfulSynchronization = SnapshotRecordCRUD.count(" WHERE uploadTime=0") == 0
                            && AttendanceRecordCRUD.count(" WHERE uploadTime=0 AND source_user>0") == 0;
                    popupSychronizationStatus.show(successfulSynchronization);
                    break;
                case R.id.iv_wifi_status:
                    popupWifiStatus.show(wifiConnected);
                    break;
                case R.id.iv_server_status:
                    popupServerStatus.show(MainActivity.hasConnection);
                    break;
                case R.id.ll_pin_keyboard:
                    handlePinKeyboardOpen();
                    popupPinKeyboard.show();
                    break;
            }
        }
    }

    /**
     * COVID codes restore the LED and go to the server check, and codes from other callers are
     * shown in the QR popup. ATTENDANCE codes are handled only when this is a FragmentUserEntry,
     * and this method leaves the LED unchanged for them.
     */
    public void qrCodeRead(QRCodeCaller caller, String result) {
        switch (caller) {
            case COVID:
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                handleCovidQrCode(result);
                break;
            case ATTENDANCE:
                if(this instanceof FragmentUserEntry) {
                    ((FragmentUserEntry) this).qrCodeAttendance(result);
                }
                break;
            default:
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                popupQRCode.show(result);
                break;
        }
    }

    /**
     * Only ATTENDANCE is delegated; the COVID and other callers just restore the LED that the scan
     * click turned off.
     */
    public void qrCodeCanceled(QRCodeCaller caller) {
        switch (caller) {
            case ATTENDANCE:
                if(this instanceof FragmentUserEntry) {
                    ((FragmentUserEntry) this).qrCodeCanceled();
                }
                break;
            default:
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
                break;
        }
    }

    /**
     * Posts the scanned code under "code" with the dedicated COVID timeout. A successful response
     * is handed whole to popupCovidStatus, which reads the outcome from it.
     */
    private void handleCovidQrCode(String code) {
        JSONObject jsonRequest = new JSONObject();
        JSONUtil.addToJSONObject(jsonRequest, "code", code);
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject result) {
                popupCovidStatus.show(result);
            }

            @Override
            public void VolleyOnErrorResponse(Exception ex) {
                // Any network failure is shown as an invalid code by passing a minimal object with
                // "certValid" false.
                JSONObject jsonObject = new JSONObject();
                JSONUtil.addToJSONObject(jsonObject, "certValid", false);
                popupCovidStatus.show(jsonObject);
            }
        }, jsonRequest, getActivity(), "https://gateway.example/covid/cc", DatabaseHelperUtil.getQueue(), Constants.COVID_SERVER_URL_TIMEOUT);
    }

}

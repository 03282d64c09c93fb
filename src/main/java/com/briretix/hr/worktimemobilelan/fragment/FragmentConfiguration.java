/*
 * Configuration screen where the operator chooses the built-in cloud endpoint or a custom server,
 * enters tenant credentials and a device id, sets device size and access-control mode, and picks a
 * Bluetooth device, all stored in preferences. onCreateView binds the views and then fills them
 * from preferences, stored company config rows and the saved switch states; onResume fills the
 * fields again. The licenceData field is shared state: qrCodeRead and the package switch listener
 * write it, and loadConfigValues shows it, or builds it from preferences when it is null, then
 * sets it back to null. Saving validates the inputs, writes preferences and then starts licence
 * validation. The force buttons fetch company config, attendance statuses and users from the
 * server and show the resulting counts.
 */
package com.briretix.hr.worktimemobilelan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.textfield.TextInputEditText;
import com.briretix.hr.ledcolorchangelibrary.AvailableActionsEnum;
import com.briretix.hr.ledcolorchangelibrary.LedColorChange;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.activity.QRCodeScannerActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceStatusCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.CompanyConfigCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.UserCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.database.model.User;
import com.briretix.hr.worktimemobilelan.database.util.AttendanceStatusUtil;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.database.util.UserUtil;
import com.briretix.hr.worktimemobilelan.dtos.BluetoothDeviceData;
import com.briretix.hr.worktimemobilelan.dtos.GetUserDTO;
import com.briretix.hr.worktimemobilelan.dtos.LicenceData;
import com.briretix.hr.worktimemobilelan.enums.AccessControl;
import com.briretix.hr.worktimemobilelan.enums.CheckType;
import com.briretix.hr.worktimemobilelan.enums.DeviceSize;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.popups.PopupBluetoothDeviceList;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;
import com.briretix.hr.worktimemobilelan.utils.DialogUtil;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.LicenceValidatorUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.URLValidator;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;
import com.polyak.iconswitch.IconSwitch;

import io.socket.client.Ack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FragmentConfiguration extends Fragment implements View.OnClickListener {

    private static final String TAG = "FragmentConfiguration";

    /**
     * Maps company-config names, as stored in CompanyConfig rows, to the views that display them.
     * setValueForView ignores any name that is not a key here, so a new config shows on screen
     * only after its name and view id are added.
     */
    public static Map<String, Integer> VIEW_ID_HMAP =
            new HashMap<String, Integer>(){{
                put("companyName", R.id.et_company_name);
                put("snapshot", R.id.swc_snapshoot);
                put("adminCard1", R.id.et_admin_card_1);
                put("adminCard2", R.id.et_admin_card_2);
                put("tickTimeout", R.id.et_tick_timeout);
                put("enableSound", R.id.swc_enable_sound);
                put("maxAttendanceRecords", R.id.et_max_attendance_records);
                put("maxSnapshootRecords", R.id.et_max_snapshoot_records);
                put("userUpdateInterval", R.id.et_user_update_interval);
                put("syncInterval", R.id.et_sync_interval);

            }
    };
    /**
     * checkIfServerDataIsCorrect returns this on success and a localized error message otherwise,
     * and onClick tells the two apart with equals.
     */
    private static final String VALIDATION_POSITIVE_RESULT = "OK";

    private View rootView;
    private IconSwitch swcChoosePackage;
    private LinearLayout llServerData;
    private LinearLayout llBluetoothContainer;
    private IconSwitch swcAdditionalSettings;
    private LinearLayout llAdditionalSettings;

    private IconSwitch swcDeviceSize;
    private LinearLayout llLargeDeviceConfig;
    private IconSwitch swcLargeDeviceAccessControl;

    private LinearLayout llSmallDeviceConfig;
    private IconSwitch swcSmallDeviceAccessControl;
    private LinearLayout llSmallDeviceStatus;
    private IconSwitch swcSmallDeviceStatus;

    private AutoCompleteTextView actvServerProtocol;
    private TextInputEditText etServerIp;
    private TextInputEditText etServerPort;
    private TextInputEditText etCompanyId;
    private TextInputEditText etSecurityKey;
    private TextInputEditText etDeviceId;
    private TextInputEditText etBluetoothDeviceName;
    private TextInputEditText etBluetoothDeviceAddress;
    private TextView tvForceConfig;
    private TextView tvForceUser;

    /**
     * Pending values for the server and credential fields. qrCodeRead and the package switch
     * listener write it. loadConfigValues builds it from preferences when it is null, copies it
     * into the fields and sets it back to null.
     */
    private LicenceData licenceData;
    /**
     * Created in onCreateView with unknown JSON properties ignored, so extra keys in QR or server
     * payloads do not make parsing fail. qrCodeRead and the response callbacks use it, so they
     * depend on onCreateView having run first.
     */
    private ObjectMapper mapper;

    private PopupBluetoothDeviceList popupBluetoothDeviceList;

    /**
     * Set when a save passes validation and cleared by handleSaveConnectError, so only a save
     * started from this screen produces the socket error toast.
     */
    private boolean saveTriggered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_configuration, container, false);

        mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Log.d("TESTER_SOCKET", "onCreateView");
       // initWigets has to run first: the next three calls read and write the view fields it
       // assigns.
       initWigets();
       loadConfigValues();
       actionOnElements();

         loadApplicationConfiguration();

        // The popup gets deviceHandler, which fills the Bluetooth name and address fields once a
        // device is picked.
        popupBluetoothDeviceList = new PopupBluetoothDeviceList(getActivity(), rootView, deviceHandler);

        saveTriggered = false;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TESTER_SOCKET", "onResume");
        // loadConfigValues needs the inflated views. Refilling here also shows a licenceData that
        // qrCodeRead stored while the scanner was in front.
        if(rootView != null) {
            loadConfigValues();
        }
    }

    /**
     * Looks up every view field, sends button clicks to onClick and gives each switch its own
     * DefaultCheckedChangeListener keyed by the switch id. The exit button is hidden while no
     * serverUrl preference exists.
     */
    public void initWigets() {

        RelativeLayout rlExit = (RelativeLayout) rootView.findViewById(R.id.rl_exit);
        rlExit.setOnClickListener(this);
        if(PreferencesUtil.getStringPreference(getActivity(), "serverUrl", "").equals("")) {
            rlExit.setVisibility(View.INVISIBLE);
        }
        rootView.findViewById(R.id.rl_save).setOnClickListener(this);
        rootView.findViewById(R.id.rl_qr_code).setOnClickListener(this);
        rootView.findViewById(R.id.btn_exit_app).setOnClickListener(this);
        rootView.findViewById(R.id.rl_bluetooth_device_search).setOnClickListener(this);
        rootView.findViewById(R.id.rl_bluetooth_device_clear).setOnClickListener(this);
        rootView.findViewById(R.id.btn_force_config).setOnClickListener(this);
        rootView.findViewById(R.id.btn_force_user).setOnClickListener(this);

        swcChoosePackage = (IconSwitch) rootView.findViewById(R.id.swc_choose_package);
        // The listener stores the switch id, and onCheckChanged branches on it to decide which
        // dependent views to update.
        swcChoosePackage.setCheckedChangeListener(new FragmentConfiguration.DefaultCheckedChangeListener(swcChoosePackage.getId()));
        llServerData = rootView.findViewById(R.id.ll_server_data);
        actvServerProtocol = rootView.findViewById(R.id.actv_server_protocol);
        etServerIp = rootView.findViewById(R.id.et_server_ip);
        etServerPort = rootView.findViewById(R.id.et_server_port);
        etCompanyId = rootView.findViewById(R.id.et_company_id);
        etSecurityKey = rootView.findViewById(R.id.et_security_key);
        etDeviceId = rootView.findViewById(R.id.et_device_id);

        swcAdditionalSettings = (IconSwitch) rootView.findViewById(R.id.swc_additional_settings);
        swcAdditionalSettings.setCheckedChangeListener(new DefaultCheckedChangeListener(swcAdditionalSettings.getId()));
        llAdditionalSettings = rootView.findViewById(R.id.ll_additional_settings);

        swcDeviceSize = (IconSwitch) rootView.findViewById(R.id.swc_device_size);
        swcDeviceSize.setCheckedChangeListener(new DefaultCheckedChangeListener(swcDeviceSize.getId()));
        llLargeDeviceConfig = rootView.findViewById(R.id.ll_large_device_config);
        swcLargeDeviceAccessControl = (IconSwitch) rootView.findViewById(R.id.swc_large_device_access_control);
        swcLargeDeviceAccessControl.setCheckedChangeListener(new DefaultCheckedChangeListener(swcLargeDeviceAccessControl.getId()));

        llSmallDeviceConfig = rootView.findViewById(R.id.ll_small_device_config);
        swcSmallDeviceAccessControl = (IconSwitch) rootView.findViewById(R.id.swc_small_device_access_control);
        swcSmallDeviceAccessControl.setCheckedChangeListener(new DefaultCheckedChangeListener(swcSmallDeviceAccessControl.getId()));
        llSmallDeviceStatus = rootView.findViewById(R.id.ll_small_device_status);
        // This switch has no listener; saveConfigurationToPrefs only reads its state.
        swcSmallDeviceStatus = (IconSwitch) rootView.findViewById(R.id.swc_small_device_status);


        llBluetoothContainer = rootView.findViewById(R.id.ll_bluetooth_container);
        etBluetoothDeviceName = rootView.findViewById(R.id.et_bluetooth_device_name);
        etBluetoothDeviceAddress = rootView.findViewById(R.id.et_bluetooth_device_address);

        tvForceConfig = rootView.findViewById(R.id.tv_force_config);
        tvForceUser = rootView.findViewById(R.id.tv_force_user);

        DeviceUtils.setCopyRightText(getActivity(), rootView);
    }

    private void actionOnElements() {
        String[] dropdownData = new String[]{"http", "https"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.dropdown_menu_popup_item, dropdownData);
        // A threshold of 1 shows the http/https suggestions as soon as one character is typed.
        actvServerProtocol.setThreshold(1);
        actvServerProtocol.setAdapter(adapter);
    }

    /**
     * Restores the device-size and access-control switches from preferences and shows the matching
     * layout blocks. Bluetooth visibility is worked out from the stored values rather than from
     * the switch states.
     */
    private void loadApplicationConfiguration() {
        DeviceSize deviceSize = DeviceSize.getEnumByValue(PreferencesUtil.getStringPreference(getActivity(), "deviceSize", ""));
        // Any stored size other than LARGE, including an empty value, selects RIGHT, the
        // small-device layout.
        swcDeviceSize.setChecked(deviceSize == DeviceSize.LARGE ? IconSwitch.Checked.LEFT : IconSwitch.Checked.RIGHT);
        llLargeDeviceConfig.setVisibility(swcDeviceSize.getChecked() == IconSwitch.Checked.LEFT ? View.VISIBLE : View.GONE);
        llSmallDeviceConfig.setVisibility(swcDeviceSize.getChecked() == IconSwitch.Checked.RIGHT ? View.VISIBLE : View.GONE);

        AccessControl accessControl = AccessControl.getEnumByValue(PreferencesUtil.getStringPreference(getActivity(), "accessControl", ""));
        // Any stored value other than NO selects RIGHT, the access-control-on position.
        swcLargeDeviceAccessControl.setChecked(accessControl == AccessControl.NO ? IconSwitch.Checked.LEFT : IconSwitch.Checked.RIGHT);

        CheckType checkType = CheckType.getEnumByValue(PreferencesUtil.getStringPreference(getActivity(), "checkType", ""));
        // Any check type other than ACCESS_CONTROL selects RIGHT, and the status row is shown only
        // in that case.
        swcSmallDeviceAccessControl.setChecked(checkType == CheckType.ACCESS_CONTROL ? IconSwitch.Checked.LEFT : IconSwitch.Checked.RIGHT);
        llSmallDeviceStatus.setVisibility(swcSmallDeviceAccessControl.getChecked() == IconSwitch.Checked.RIGHT ? View.VISIBLE : View.GONE);

        int accessControlStatus = PreferencesUtil.getIntPreference(getActivity(), "accessControlStatus", 0);
        // Saves write 0 or 1. Here 0 and Integer.MIN_VALUE both select LEFT, and every other value
        // selects RIGHT.
        swcSmallDeviceStatus.setChecked(accessControlStatus == 0 || accessControlStatus == Integer.MIN_VALUE ? IconSwitch.Checked.LEFT : IconSwitch.Checked.RIGHT);

        handleBlueToothDevices(deviceSize, accessControl);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_exit_app:
                DialogUtil.showAlertDialog(getContext(), getResources().getString(R.string.dialog_confirm_exit_title), getResources().getString(R.string.dialog_confirm_exit),
                        getResources().getString(R.string.dialog_btn_ok), getResources().getString(R.string.dialog_btn_cancel), Constants.EXIT_KIOSK_REQ_CODE);
                break;

            // The two requests run independently, and each updates the screen or the database from
            // its own callback.
            case R.id.btn_force_config:
                getServerConfigurations();
                checkForStatuses();
                break;

            case R.id.btn_force_user:
                checkForUserChanges();
                break;

            case R.id.rl_bluetooth_device_clear:
                etBluetoothDeviceName.setText("");
                etBluetoothDeviceAddress.setText("");
                break;

            case R.id.rl_exit:
                changeFragmentToMain();
                break;

            // The LED is switched off while scanning; qrCodeRead and qrCodeCanceled set it back to
            // IDLE. The scanner is started through the activity, so its result arrives at the
            // activity and not at this fragment.
            case R.id.rl_qr_code:
                LedColorChange.changeActiveLedColor(AvailableActionsEnum.OFF);
                Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
                getActivity().startActivityForResult(intent, Constants.QR_CODE_SCANNER_REQ_CODE);
                break;

            case R.id.rl_save:
                // Save happens only if validation returns the positive marker. Otherwise the first
                // failing message is shown and nothing is written.
                String validationResult = checkIfServerDataIsCorrect();

                if(validationResult.equals(VALIDATION_POSITIVE_RESULT)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.config_label_save_started), Toast.LENGTH_LONG).show();
                    saveTriggered = true;
                    // Preferences are written before validateLicence is called, so the licence
                    // check starts after the new values are stored.
                    saveConfigurationToPrefs();
                    LicenceValidatorUtil.validateLicence(getActivity());
                } else {
                    Log.d("TESTER", validationResult);
                    Toast.makeText(getActivity(), validationResult, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.rl_bluetooth_device_search:
                popupBluetoothDeviceList.show();
                break;

            default:
                break;
        }
    }

    private void changeFragmentToMain() {
        ((MainActivity)getActivity()).changeFragment(this);
    }

    /**
     * Returns the message of the first failing check, or VALIDATION_POSITIVE_RESULT. Company id
     * and security key must both be empty or both be filled, and a device id is always required.
     * Server protocol, address and port are checked only for the custom-server choice (RIGHT).
     */
    private String checkIfServerDataIsCorrect() {
        String companyId = etCompanyId.getText().toString();
        String securityKey = etSecurityKey.getText().toString();
        // True when exactly one of the two is filled. For example, id "12" with an empty key gives
        // the security-key-not-entered message.
        if (companyId.length() == 0 && securityKey.length() > 0 || companyId.length() > 0 && securityKey.length() == 0) {
            if (companyId.length() == 0) {
                return getString(R.string.config_label_company_id_not_entered);
            } else if (securityKey.length() == 0) {
                return getString(R.string.config_label_security_key_not_entered);
            }
        }
        if(etDeviceId.getText().toString().length() == 0) {
            return getString(R.string.config_label_device_id_not_entered);
        }

        // LEFT is the cloud choice, so the server fields are not validated at all.
        if(swcChoosePackage.getChecked() == IconSwitch.Checked.LEFT) {
            return VALIDATION_POSITIVE_RESULT;
        } else {
            if(actvServerProtocol.getText().toString().length() == 0) {
                return getString(R.string.config_label_protocol_not_selected);
            }
            if (etServerIp.getText().toString().length() == 0) {
                return getString(R.string.config_label_server_ip_not_entered);
            } else {
                String serverIpToCheck = etServerIp.getText().toString();
                // The address is checked before the port, so an invalid address is reported even
                // when the port is also missing.
                if (!URLValidator.isValidUrl(serverIpToCheck)) {
                    return getString(R.string.config_label_server_ip_not_valid);
                } else {
                    if (etServerPort.getText().toString().length() == 0) {
                        return getString(R.string.config_label_server_port_not_entered);
                    } else {
                        String portToCheck = etServerPort.getText().toString();
                        if (!URLValidator.isValidPort(portToCheck)) {
                            return getString(R.string.config_label_server_port_not_valid);
                        }
                    }
                }
            }
        }
        return VALIDATION_POSITIVE_RESULT;
    }

    private void saveConfigurationToPrefs() {
        String port = "";
        if(etServerPort.getText().toString().length() > 0) {
            port = ":" + etServerPort.getText().toString();
        }

        // Stores the enum name ("LEFT" or "RIGHT"); loadConfigValues turns it back with valueOf.
        PreferencesUtil.putStringPreference(getActivity(), "choosePackage", swcChoosePackage.getChecked().name());
        if(swcChoosePackage.getChecked() == IconSwitch.Checked.RIGHT) {
            PreferencesUtil.putStringPreference(getActivity(), "serverProtocol", clearAllSpacesAndNewLines(actvServerProtocol.getText().toString()));
            PreferencesUtil.putStringPreference(getActivity(), "serverUrl", clearAllSpacesAndNewLines(etServerIp.getText().toString()) + clearAllSpacesAndNewLines(port));
        } else {
            PreferencesUtil.putStringPreference(getActivity(), "serverProtocol", Constants.REST_API_PROTOCOL);
            PreferencesUtil.putStringPreference(getActivity(), "serverUrl", Constants.REST_API_LOCATION);
        }
        PreferencesUtil.putStringPreference(getActivity(), "companyId", clearAllSpacesAndNewLines(etCompanyId.getText().toString()));
        PreferencesUtil.putStringPreference(getActivity(), "securityKey", clearAllSpacesAndNewLines(etSecurityKey.getText().toString()));
        PreferencesUtil.putStringPreference(getActivity(), "deviceId", clearAllSpacesAndNewLines(etDeviceId.getText().toString()));
        // The Bluetooth name and address are stored exactly as typed, without trimming.
        PreferencesUtil.putStringPreference(getActivity(), "bluetoothDeviceName", etBluetoothDeviceName.getText().toString());
        PreferencesUtil.putStringPreference(getActivity(), "bluetoothDeviceAddress", etBluetoothDeviceAddress.getText().toString());

        // Switch positions map as follows: size LEFT is LARGE, large access LEFT is NO, small
        // access LEFT is ACCESS_CONTROL, and status LEFT is 0 with RIGHT 1.
        DeviceSize deviceSize = swcDeviceSize.getChecked() == IconSwitch.Checked.LEFT ? DeviceSize.LARGE : DeviceSize.SMALL;
        PreferencesUtil.putStringPreference(getActivity(), "deviceSize", deviceSize.getValue());

        AccessControl accessControl = swcLargeDeviceAccessControl.getChecked() == IconSwitch.Checked.LEFT ? AccessControl.NO : AccessControl.YES;
        PreferencesUtil.putStringPreference(getActivity(), "accessControl", accessControl.getValue());

        CheckType checkType = swcSmallDeviceAccessControl.getChecked() == IconSwitch.Checked.LEFT ? CheckType.ACCESS_CONTROL : CheckType.COMBINED;
        PreferencesUtil.putStringPreference(getActivity(), "checkType", checkType.toString());

        int accessControlStatus = swcSmallDeviceStatus.getChecked() == IconSwitch.Checked.LEFT ? 0 : 1;
        PreferencesUtil.putIntPreference(getActivity(), "accessControlStatus", accessControlStatus);
    }

    private String clearAllSpacesAndNewLines(String server) {
        server.trim();
        server = server.replaceAll("\\R$", "");
        server = server.trim();
        return server;
    }

    /**
     * Clears the fields and fills them from licenceData, building it from preferences first when
     * it is null. Stored company config is then applied over the mapped views, and the Bluetooth
     * fields and the config and user counts are filled in.
     */
    private void loadConfigValues() {

        Log.d("TESTER", "loadConfigValues");

        clearInputFields();

        if(this.licenceData == null) {
            this.licenceData = new LicenceData();
            // With no stored choosePackage the default is LEFT, so a fresh install starts on the
            // cloud choice.
            this.licenceData.setCloud(IconSwitch.Checked.valueOf(PreferencesUtil.getStringPreference(getActivity(), "choosePackage", IconSwitch.Checked.LEFT.name())) == IconSwitch.Checked.LEFT);
            // The device id field is filled from the device UUID lookup, not from the stored
            // deviceId preference.
            this.licenceData.setMobileUID(DeviceUtils.findDeviceUUID(getActivity()));
            this.licenceData.setTenantId(PreferencesUtil.getStringPreference(getActivity(), "companyId", ""));
            this.licenceData.setTenantPass(PreferencesUtil.getStringPreference(getActivity(), "securityKey", ""));
            this.licenceData.setProtocol(PreferencesUtil.getStringPreference(getActivity(), "serverProtocol", Constants.REST_API_PROTOCOL));
            try {
                String[] urlSplitted = PreferencesUtil.getStringPreference(getActivity(), "serverUrl", Constants.REST_API_LOCATION).split(":");
                this.licenceData.setIp(urlSplitted[0]);
                if (urlSplitted.length > 1) {
                    this.licenceData.setPort(urlSplitted[1]);
                }
            } catch (Exception e) {}
        }

        boolean cloud = licenceData != null && licenceData.isCloud();
        swcChoosePackage.setChecked(cloud ? IconSwitch.Checked.LEFT : IconSwitch.Checked.RIGHT);

        actvServerProtocol.setText(licenceData.getProtocol(), false);
        etServerIp.setText(licenceData.getIp());
        etServerPort.setText(licenceData.getPort());
        etCompanyId.setText(licenceData.getTenantId());
        etSecurityKey.setText(licenceData.getTenantPass());
        etDeviceId.setText(licenceData.getMobileUID());
        // Resetting to null makes the next call rebuild from preferences unless qrCodeRead or the
        // package switch stores new data in between.
        licenceData = null;

        // Runs after the server fields are set, so stored config rows can overwrite any field
        // listed in VIEW_ID_HMAP.
        setConfigToViews();

        etBluetoothDeviceName.setText(PreferencesUtil.getStringPreference(getActivity(), "bluetoothDeviceName"));
        etBluetoothDeviceAddress.setText(PreferencesUtil.getStringPreference(getActivity(), "bluetoothDeviceAddress"));

        // Shows how many company config rows and users are stored locally; the force buttons later
        // replace these labels with update counts.
        tvForceConfig.setText(getString(R.string.config_force_config_config_number, CompanyConfigCRUD.countAll()));
        tvForceUser.setText(getString(R.string.config_force_user_user_number, UserCRUD.countAll()));

    }

    /**
     * The Bluetooth fields are not cleared here because loadConfigValues sets them from
     * preferences straight afterwards.
     */
    private void clearInputFields() {
        actvServerProtocol.setText("");
        etServerIp.setText("");
        etServerPort.setText("");
        etCompanyId.setText("");
        etSecurityKey.setText("");
        etDeviceId.setText("");
        tvForceConfig.setText("");
        tvForceUser.setText("");
    }

    /**
     * Applies each stored config row to its view; rows whose name has no entry in VIEW_ID_HMAP
     * change nothing.
     */
    private void setConfigToViews() {
        List<CompanyConfig> companyConfigs = CompanyConfigCRUD.getAll();

        for(CompanyConfig companyConfig : companyConfigs) {
            setValueForView(companyConfig.getConfigName(), companyConfig.getConfigValue());
        }
    }

    /**
     * Returns true only for "true" in any letter case; every other value, including null, gives
     * false.
     */
    private boolean parseBoolean(String value) {
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Shows one config value. A switch goes to RIGHT for a true value and LEFT otherwise, so
     * snapshot "true" puts swc_snapshoot on RIGHT. Text fields get the raw string, and names or
     * views not found, or views of other types, are skipped.
     */
    private void setValueForView(String viewName, String value) {
        if(!VIEW_ID_HMAP.containsKey(viewName)) {
            return;
        }
        View view = rootView.findViewById(VIEW_ID_HMAP.get(viewName));
        if(view == null) {
            return;
        }

        if(view instanceof IconSwitch) {
            ((IconSwitch) view).setChecked(parseBoolean(value) ? IconSwitch.Checked.RIGHT : IconSwitch.Checked.LEFT);
        } else if(view instanceof TextInputEditText) {
            ((TextInputEditText)view).setText(value);
        }
    }

    /**
     * Expects JSON with a "config" object and maps it to LicenceData. The qrCode flag keeps its
     * server values when the package switch moves to the custom server. The fields are not updated
     * here; the next loadConfigValues shows them. On a parse error licenceData keeps its previous
     * value.
     */
    public void qrCodeRead(String jsonResponse) {
        Log.d("TESTER", jsonResponse);
        LedColorChange.changeActiveLedColor(AvailableActionsEnum.IDLE);
        try {
            JSONObject jsonObject = JSONUtil.getJSONObject(new JSONObject(jsonResponse), "config");
            licenceData = mapper.readValue(jsonObject.toString(), LicenceData.class);
            licenceData.setQrCode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void qrCodeCanceled() {
        LedColorChange.changeActiveLedColor(AvailableActionsEnum.IDLE);
    }



    /**
     * Discovery results are passed on only while the popup is open; otherwise they are dropped.
     */
    public void addBluetoothDevice(BluetoothDeviceData bluetoothDeviceData) {
        if(popupBluetoothDeviceList.isShown()) {
            popupBluetoothDeviceList.addBluetoothDevice(bluetoothDeviceData);
        }
    }

    public void discoveryFinished() {
        if(popupBluetoothDeviceList.isShown()) {
            popupBluetoothDeviceList.discoveryFinished();
        }
    }

    /**
     * Posts the stored companyId with rb 0 to getCompanyConfig. A non-empty "result" array is
     * merged into the local config table, and the config views and the label are refreshed with
     * the total, response, added and updated counts. An empty result or a request error leaves the
     * screen unchanged.
     */
    private void getServerConfigurations() {
        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "companyId", PreferencesUtil.getStringPreference(getActivity(), "companyId", ""));
        JSONUtil.addToJSONObject(json, "rb", 0);
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                try {
                    if(response.getJSONArray("result").length() > 0) {
                        List<CompanyConfig> configs = mapper.readValue(response.getString("result"), new TypeReference<List<CompanyConfig>>() {});
                        JSONObject saveResult = CompanyConfigUtil.checkForChanges(configs);
                        setConfigToViews();
                        tvForceConfig.setText(getString(R.string.config_force_config_config_updated,
                                saveResult.getLong("total"),
                                saveResult.getLong("response"),
                                saveResult.getLong("added"),
                                saveResult.getLong("updated")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception e) {

            }
        }, json, getActivity(), "getCompanyConfig", DatabaseHelperUtil.getQueue());
    }

    /**
     * Requests the company's attendance statuses from the stored serverUrl. Only a response with
     * the success status code is compared against the locally stored statuses, and errors are
     * ignored.
     */
    private void checkForStatuses() {
        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "companyId", PreferencesUtil.getStringPreference(getActivity(), "companyId", ""));
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                try {
                    if(response.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                        List<AttendanceStatus> responseStatuses = mapper.readValue(response.getString("result"), new TypeReference<List<AttendanceStatus>>() {});
                        List<AttendanceStatus> oldStatuses = AttendanceStatusCRUD.getAll();
                        AttendanceStatusUtil.checkForChanges(responseStatuses, oldStatuses);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception e) {

            }
        }, json, getActivity(), PreferencesUtil.getStringPreference(getActivity(), "serverUrl", ""), "getAttendanceStatuses", DatabaseHelperUtil.getQueue());
    }

    /**
     * Emits getUserData on MainActivity's shared socket and handles the reply in the ack. Label
     * updates are posted with runOnUiThread because the ack callback is not run through the UI
     * thread here. A non-empty list is merged and its counts are shown; an empty list shows the
     * stored user count with zero changes.
     */
    private void checkForUserChanges() {
        MainActivity.socket.emit("getUserData", 1, new GetUserDTO(1L, System.currentTimeMillis()).toJSON(), new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject jsonObject = (JSONObject) args[0];
                    List<User> users = mapper.readValue(jsonObject.getJSONArray("data").toString(), new TypeReference<List<User>>() {});
                    if(users.size() > 0) {
                        JSONObject saveResult = UserUtil.checkForChanges(users);
                        String text = getString(R.string.config_force_user_user_updated,
                                saveResult.getLong("total"),
                                saveResult.getLong("response"),
                                saveResult.getLong("added"),
                                saveResult.getLong("updated"));
                        getActivity().runOnUiThread(() -> tvForceUser.setText(text));
                    } else if(users.size() == 0) {
                        String text = getString(R.string.config_force_user_user_updated,
                                UserCRUD.countAll(), 0, 0, 0);
                        getActivity().runOnUiThread(() -> tvForceUser.setText(text));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works out size and access control from the current switch positions, using the same mapping
     * as saveConfigurationToPrefs, for use by the switch listener.
     */
    private void handleBlueToothDevices() {
        DeviceSize deviceSize = swcDeviceSize.getChecked() == IconSwitch.Checked.LEFT ? DeviceSize.LARGE : DeviceSize.SMALL;
        AccessControl accessControl = swcLargeDeviceAccessControl.getChecked() == IconSwitch.Checked.LEFT ? AccessControl.NO : AccessControl.YES;

        handleBlueToothDevices(deviceSize, accessControl);
    }

    /**
     * Shows the Bluetooth block for every small device and for a large device with access control
     * YES. When it is hidden, the fields are cleared, so the next save stores an empty name and
     * address; for example, large with NO hides and clears them.
     */
    private void handleBlueToothDevices(DeviceSize deviceSize, AccessControl accessControl) {
        boolean visible = (deviceSize == DeviceSize.LARGE && accessControl == AccessControl.YES || deviceSize == DeviceSize.SMALL);
        llBluetoothContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(!visible) {
            etBluetoothDeviceName.setText("");
            etBluetoothDeviceAddress.setText("");
        }
    }

    // Receives the device picked in the bluetooth popup
    private final Handler deviceHandler = new Handler() {
        // Dismisses the popup first, then reads the BluetoothDeviceData stored under the "DEVICE"
        // key and copies its name and address into the fields.
        @Override
        public void handleMessage(Message msg) {
            if (popupBluetoothDeviceList != null && popupBluetoothDeviceList.isShown()) {
                popupBluetoothDeviceList.dismiss();
            }

            BluetoothDeviceData device = msg.getData().getParcelable("DEVICE");

            etBluetoothDeviceName.setText(device.getName());
            etBluetoothDeviceAddress.setText(device.getAddress());
        }
    };

    /**
     * One listener class serves all five switches. The id given to the constructor chooses which
     * branch runs when that switch changes.
     */
    class DefaultCheckedChangeListener implements IconSwitch.CheckedChangeListener {

        private int id;

        public DefaultCheckedChangeListener(int id) {
            this.id = id;
        }

        @Override
        public void onCheckChanged(IconSwitch.Checked current) {

            switch (id) {
                case R.id.swc_additional_settings:
                    // Additional settings are visible while this switch is LEFT and hidden at
                    // RIGHT.
                    llAdditionalSettings.setVisibility(swcAdditionalSettings.getChecked() == IconSwitch.Checked.RIGHT ? View.GONE : View.VISIBLE);
                    break;

                case R.id.swc_device_size:
                    llLargeDeviceConfig.setVisibility(current == IconSwitch.Checked.LEFT ? View.VISIBLE : View.GONE);
                    llSmallDeviceConfig.setVisibility(current == IconSwitch.Checked.RIGHT ? View.VISIBLE : View.GONE);
                    // Changing size resets both access-control switches to LEFT (NO for large,
                    // ACCESS_CONTROL for small) before Bluetooth visibility is recalculated.
                    // Switching to large therefore hides and clears the Bluetooth fields.
                    swcLargeDeviceAccessControl.setChecked(IconSwitch.Checked.LEFT);
                    swcSmallDeviceAccessControl.setChecked(IconSwitch.Checked.LEFT);
                    handleBlueToothDevices();
                    break;
                case R.id.swc_large_device_access_control:
                    handleBlueToothDevices();
                    break;
                case R.id.swc_small_device_access_control:
                    // RIGHT (combined check) shows the status row, and the status is reset to
                    // LEFT, which saves as 0.
                    llSmallDeviceStatus.setVisibility(current == IconSwitch.Checked.RIGHT ? View.VISIBLE : View.GONE);
                    swcSmallDeviceStatus.setChecked(IconSwitch.Checked.LEFT);
                    break;

                case R.id.swc_choose_package:
                    boolean cloud = swcChoosePackage.getChecked() == IconSwitch.Checked.LEFT;
                    llServerData.setVisibility(!cloud ? View.VISIBLE : View.GONE);

                    // The object created here stays in the field, so the next loadConfigValues
                    // shows it instead of rebuilding from preferences.
                    if(licenceData == null) {
                        licenceData = new LicenceData();
                    }

                    if(cloud) {
                        // For the cloud choice, the protocol becomes the constant, and the address
                        // and port come from the stored serverUrl split at ':'.
                        licenceData.setProtocol(Constants.REST_API_PROTOCOL);
                        try {
                            String[] urlSplitted = PreferencesUtil.getStringPreference(getActivity(), "serverUrl", Constants.REST_API_LOCATION).split(":");
                            licenceData.setIp(urlSplitted[0]);
                            licenceData.setPort(urlSplitted.length > 1 ? urlSplitted[1] : "");
                        } catch (Exception e) {}
                    } else {
                        // For the custom server, the fields are blanked for entry unless the data
                        // came from a QR code, in which case its protocol, address and port stay.
                        if(!licenceData.isQrCode()) {
                            licenceData.setProtocol("");
                            licenceData.setIp("");
                            licenceData.setPort("");
                        }
                    }

                    actvServerProtocol.setText(licenceData.getProtocol(), false);
                    etServerIp.setText(licenceData.getIp());
                    etServerPort.setText(licenceData.getPort());
                    break;
            }
        }
    }

    /**
     * Shows the socket error toast only when a save was started on this screen, and clears the
     * flag in every case, so only the first error after a save is reported. The toast is posted
     * with runOnUiThread so this can be called from a thread other than the UI thread.
     */
    public void handleSaveConnectError() {
        if(saveTriggered) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.config_label_socket_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
        saveTriggered = false;
    }
}

/*
 * Runs the kiosk's main screen. onCreate sets up the window, receivers, NFC and Bluetooth, then
 * asks for any denied permissions and validates the licence; validationOk calls fragmentStartup,
 * which opens a Socket.IO connection to the saved server. The socket's "success" event starts the
 * upload services and a chain of HTTP requests (token, company config, statuses, status positions,
 * optionally locations), where each callback calls the next and the last shows a user-entry
 * fragment. Any failure falls back to handleFragmentsOnNoInternet, which decides from stored data
 * whether the user-entry screen can still be shown. Static fields (context, socket, flags, service
 * intents) are shared with the static service methods, which need onCreate to have set context
 * first.
 */
package com.briretix.hr.worktimemobilelan.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.briretix.hr.ledcolorchangelibrary.AvailableActionsEnum;
import com.briretix.hr.ledcolorchangelibrary.LedColorChange;
import com.briretix.hr.worktimemobilelan.BuildConfig;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.asynctasks.BluetoothReConnectAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceStatusCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.CompanyConfigCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.database.util.AttendanceStatusUtil;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.dtos.AttendanceStatusPosition;
import com.briretix.hr.worktimemobilelan.dtos.BluetoothDeviceData;
import com.briretix.hr.worktimemobilelan.enums.AccessControl;
import com.briretix.hr.worktimemobilelan.enums.DeviceSize;
import com.briretix.hr.worktimemobilelan.enums.QRCodeCaller;
import com.briretix.hr.worktimemobilelan.fragment.BaseFragmentUserEntry;
import com.briretix.hr.worktimemobilelan.fragment.FragmentConfiguration;
import com.briretix.hr.worktimemobilelan.fragment.FragmentNoStatuses;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntry;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntrySmall;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.ExternalScannerListener;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.LicenceValidatorListener;
import com.briretix.hr.worktimemobilelan.receiver.Q5NFCReceiver;
import com.briretix.hr.worktimemobilelan.services.AttendanceUploadService;
import com.briretix.hr.worktimemobilelan.services.BluetoothService;
import com.briretix.hr.worktimemobilelan.services.DateAndTimeService;
import com.briretix.hr.worktimemobilelan.services.GpsService;
import com.briretix.hr.worktimemobilelan.services.JwtTokenService;
import com.briretix.hr.worktimemobilelan.services.ReactivateSocketService;
import com.briretix.hr.worktimemobilelan.services.SnapshotUploadService;
import com.briretix.hr.worktimemobilelan.sockets.AttendanceSocket;
import com.briretix.hr.worktimemobilelan.sockets.UserSocket;
import com.briretix.hr.worktimemobilelan.utils.AttendanceBackupUtil;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;
import com.briretix.hr.worktimemobilelan.utils.DisableNavigationButtonsUtil;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.LicenceValidatorUtil;
import com.briretix.hr.worktimemobilelan.utils.NfcConversionUtils;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.ServicesUtil;
import com.briretix.hr.worktimemobilelan.utils.SnapshotBackupUtil;
import com.briretix.hr.worktimemobilelan.utils.SoundManager;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives NFC UIDs through nfcLogic, connectivity changes through onInternetConnectivityChanged,
 * and the licence result through validationOk or validationError; each is forwarded to whichever
 * fragment currently fills main_fragment_container.
 */
public class MainActivity extends AppCompatActivity implements ExternalScannerListener, InternetConnectivityListener, LicenceValidatorListener {

    /**
     * Ties the permission request made in requestPermissions to its answer in
     * onRequestPermissionsResult; answers under any other code are ignored.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 101;

    /**
     * onNewIntent reads NFC tags only while this is true; onResume sets it back to true every time
     * the screen returns.
     */
    private boolean canScan = true;

    /**
     * Null until createFragmentUserEntry runs, and replaced by a new instance on each call.
     * Callers check for null and isResumed, or check that the container holds a
     * BaseFragmentUserEntry, before using it.
     */
    public BaseFragmentUserEntry fragmentUserEntry;
    private FragmentConfiguration fragmentConfiguration;
    private FragmentNoStatuses fragmentNoStatuses;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private InternetAvailabilityChecker mInternetAvailabilityChecker;
    private Q5NFCReceiver q5NFCReceiver;
    /**
     * Set in onCreate and used by the static startServices and stopServices and by the socket
     * listeners, which run off the UI thread.
     */
    private static Context context;
    /**
     * Set to true on the socket's "success" event and to false on disconnect. It is public, so
     * code outside this class can read it.
     */
    public static boolean hasConnection = false;
    /**
     * Starts as true. tokenExpiredReceiver clears it, and while it is false startServices also
     * starts JwtTokenService.
     */
    public static boolean hasToken = true;
    /**
     * The service intents are kept so that stopService gets the same intent that started the
     * service; stopServices sets each one back to null.
     */
    private static Intent jwtTokenService;
    private static Intent attendanceUploadService;
    private static Intent snapshotUploadService;
    /**
     * Null until the first startSocket call. onInternetConnectivityChanged uses that null to
     * decide whether a connection was ever started, and startSocket closes an active old socket
     * before it replaces this one.
     */
    public static Socket socket;
    private static Intent reactivateSocketService;
    /**
     * Created in onCreate with bluetoothServiceHandler, so every state change it reports comes
     * back through that handler.
     */
    public BluetoothService mBTService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags keep the screen on and show the activity over the lock screen, so the
        // terminal stays usable without user action.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        // When NFC is required but missing, the activity exits before any receiver is registered.
        // onDestroy relies on q5NFCReceiver still being null in that case.
        if(Constants.CHECK_FOR_NFC && !DeviceUtils.checkForNFC(this)){
            Toast.makeText(this, getString(R.string.main_activity_message_no_nfc_reader), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mBTService = new BluetoothService(this, bluetoothServiceHandler);

        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);

        DeviceUtils.setCopyRightText(this, this.getWindow().getDecorView());
        // This shared mapper has to exist before any server callback calls readValue. Ignoring
        // unknown properties lets a response carry extra fields without the parse failing.
        Constants.mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        InternetAvailabilityChecker.init(this);
        mInternetAvailabilityChecker = InternetAvailabilityChecker.getInstance();
        mInternetAvailabilityChecker.addInternetConnectivityListener(this);
        // The database helper is set and the tables are checked before the attendance-record loop
        // further down reads and updates records.
        DatabaseHelperUtil.setDataBaseHelper(this);
        DatabaseHelperUtil.checkTablesState();
        // Each receiver listens for a broadcast action string. Assigning q5NFCReceiver inside the
        // call marks that registration happened, which onDestroy checks before it unregisters all
        // four.
        registerReceiver(databaseChangeReceiver, new IntentFilter("DATABASE_UPDATE_LISTENER"));
        registerReceiver(tokenExpiredReceiver, new IntentFilter("TOKEN_EXPIRED_BROADCAST"));
        registerReceiver(tokenCanNotBeRetrieved, new IntentFilter("TOKEN_CAN_NOT_BE_RETRIEVED_BROADCAST"));
        registerReceiver(q5NFCReceiver = new Q5NFCReceiver(this), new IntentFilter("com.briretix.com.perform.nfcscan"));

        if(Constants.CHECK_FOR_NFC){
            setupNFC();
        }
        SoundManager.initialize(this.getApplicationContext());
        fragmentConfiguration = new FragmentConfiguration();
        fragmentNoStatuses = new FragmentNoStatuses();

        // permissionsCheck keeps only the denied entries. If any remain, the licence check waits
        // for the permission answer; otherwise it runs at once. Both paths end in validationOk,
        // which calls fragmentStartup.
        List<String> permissions = permissionsCheck(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.REORDER_TASKS,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN));

        if(permissions != null && permissions.size() > 0){
            requestPermissions(permissions);
        }else{
            LicenceValidatorUtil.validateLicence(this);
        }


        //fill in missing creation times from the check time of stored records
        List<AttendanceRecord> records = AttendanceRecordCRUD.getList(" ");

        // CheckTime has to be an ISO-8601 timestamp with an offset, because OffsetDateTime.parse
        // throws otherwise. For example, a time at 10:00 with offset +02:00 is stored as the epoch
        // millis of 08:00 UTC. Only records whose createMillis is 0 are written back.
        for (AttendanceRecord ar : records) {

            if (ar.createMillis == 0L) {
                OffsetDateTime dt = OffsetDateTime.parse(ar.CheckTime);

                ar.createMillis = dt.toInstant().toEpochMilli();
                AttendanceRecordCRUD.update(context, ar);
            }

        }
        // Runs after the loop, so the backup utility only sees records that already have a
        // createMillis value.
        AttendanceBackupUtil.init(context);
    }

    /**
     * Returns a new list in the input order that holds only the permissions currently denied. It
     * is empty, never null, when everything is granted.
     */
    private List<String> permissionsCheck(List<String> permissions){
        List<String> permissionsToRequest = new ArrayList<>();
        for(String permission:permissions){
            if(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED){
                permissionsToRequest.add(permission);
            }
        }
        return permissionsToRequest;
    }

    /**
     * The array is sized to the list. The answer arrives asynchronously in
     * onRequestPermissionsResult.
     */
    private void requestPermissions(List<String> permissions){
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSIONS_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's own request code is handled. A non-empty answer, granted or not,
        // moves on to licence validation.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE: {
                // An empty answer cancels a request made while another was open (a recreated screen
                // asks again), whose answer follows. A denied permission is not asked for again: the
                // start goes on without it.
                if(grantResults.length > 0) {
                    LicenceValidatorUtil.validateLicence(this);
                }
                break;
            }
        }
    }

    /**
     * A no-argument Handler created while the activity is being constructed is bound to the main
     * looper, so fragment methods called here run on the UI thread. BluetoothService puts the kind
     * of event in msg.what and its detail in msg.arg1.
     */
    private final Handler bluetoothServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // Availability: a missing or disabled adapter shows Bluetooth as off, and an
                // available adapter starts a reconnect task on the thread pool executor.
                case BluetoothService.MESSAGE_AVAILABILITY:
                    switch(msg.arg1){
                        // NO_ADAPTER falls into ADAPTER_OFF, so both end with Bluetooth shown as
                        // off.
                        case BluetoothService.NO_ADAPTER:
                            setBluetoothState(false);
                            // falls through
                        case BluetoothService.ADAPTER_OFF:
                            setBluetoothState(false);
                            break;
                        case BluetoothService.AVAILABLE:
                            new BluetoothReConnectAsyncTask(MainActivity.this)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                    }
                    break;
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    switch(msg.arg1){
                        // STATE_NONE, 1 and STATE_CONNECTING all show Bluetooth as off; only
                        // STATE_CONNECTED shows it as on.
                        case BluetoothService.STATE_NONE:
                            setBluetoothState(false);
                            // falls through
                        case 1:
                        case BluetoothService.STATE_CONNECTING:
                            setBluetoothState(false);
                            break;
                        case BluetoothService.STATE_CONNECTED:
                            setBluetoothState(true);
                            break;
                    }
                    break;
                // A failed or lost connection starts a reconnect task only while the user-entry
                // screen is resumed. While configuration is shown, nothing reconnects.
                case BluetoothService.MESSAGE_CONNECT_FAILED:
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    if(fragmentUserEntry != null && fragmentUserEntry.isResumed()) {
                        new BluetoothReConnectAsyncTask(MainActivity.this, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                // Found devices arrive as a Parcelable under the "DEVICE" key. They are passed on
                // only while the configuration fragment is resumed and are dropped otherwise.
                case BluetoothService.MESSAGE_DEVICE_FOUND:
                    if(fragmentConfiguration != null && fragmentConfiguration.isResumed()) {
                        BluetoothDeviceData btDevice = msg.getData().getParcelable("DEVICE");
                        fragmentConfiguration.addBluetoothDevice(btDevice);
                    }
                    break;
                // Only the finished notification of a discovery is forwarded; other discovery
                // values are ignored.
                case BluetoothService.MESSAGE_DISCOVERY:
                    if(msg.arg1 == BluetoothService.DISCOVERY_FINISHED){
                        if(fragmentConfiguration != null && fragmentConfiguration.isResumed()) {
                            fragmentConfiguration.discoveryFinished();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Status updates that arrive while the user-entry screen is not resumed are dropped and are
     * not replayed later.
     */
    private void setBluetoothState(boolean enable){
        if(fragmentUserEntry != null && fragmentUserEntry.isResumed()){
            fragmentUserEntry.bluetoothStatusLogic(enable);
        }
    }

    /**
     * The scanner result goes to the fragment found in the container, but it is delivered through
     * the fragmentUserEntry and fragmentConfiguration fields. This relies on those fields
     * referring to the instances that were placed in the container.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == Constants.QR_CODE_SCANNER_REQ_CODE) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
                if (resultCode == RESULT_OK) {
                    // The "caller" extra is mapped through QRCodeCaller so the user-entry fragment
                    // knows which of its actions asked for the scan.
                    String qrResults = data.getStringExtra("result");
                    if(fragment instanceof BaseFragmentUserEntry) {
                        fragmentUserEntry.qrCodeRead(QRCodeCaller.getEnumByValue(data.getStringExtra("caller")), qrResults);
                    }else if(fragment instanceof FragmentConfiguration){
                        fragmentConfiguration.qrCodeRead(qrResults);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    if(fragment instanceof BaseFragmentUserEntry) {
                        fragmentUserEntry.qrCodeCanceled(QRCodeCaller.getEnumByValue(data.getStringExtra("caller")));
                    }else if(fragment instanceof FragmentConfiguration){
                        fragmentConfiguration.qrCodeCanceled();
                    }
                }
            }
    }

    /**
     * Runs after the licence check passes. An empty serverUrl means the device was never
     * configured, so it shows configuration and opens no socket.
     */
    public void fragmentStartup(){
        DisableNavigationButtonsUtil.immerseNavigationButtons(this);
        new GpsService(this);

        String server = PreferencesUtil.getStringPreference(this, "serverUrl", "");
        if(server.equals("")){
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragmentConfiguration).commit();
        }else{
            // Without connectivity, the offline screen is shown first from stored data, and the
            // socket is still started so the online chain can run once its "success" event
            // arrives.
            if(!DeviceUtils.checkConnection(this)){
                handleFragmentsOnNoInternet(R.string.main_activity_no_internet_connection);
                startSocket();
            }else{
                startSocket();
            }
        }
    }

    /**
     * Rebuilds the connection from the preferences on every call. The URL is the protocol (default
     * "https"), then "://", then serverUrl, and the socket path is fixed to /api/androidSocket/.
     * The tenant, security key, device UUID and app version travel in the handshake's auth map.
     * All listeners are attached before connect() so that no early event is missed.
     */
    public void startSocket(){
        if(socket != null){
            if(socket.isActive()) {
                socket.disconnect();
                socket.close();
            }
        }
        Map<String, String> auths = new HashMap<String, String>();
        auths.put("tenant", PreferencesUtil.getStringPreference(this, "companyId"));
        auths.put("securityKey", PreferencesUtil.getStringPreference(this, "securityKey"));
        auths.put("deviceId", DeviceUtils.findDeviceUUID(getApplicationContext()));
        auths.put("deviceVersion", BuildConfig.VERSION_NAME);

        String url = PreferencesUtil.getStringPreference(this, "serverProtocol", "https") + "://" + PreferencesUtil.getStringPreference(this, "serverUrl", "");
        // Only the key names of the auth map are logged, not their values.
        Log.d("TESTER_SOCKET", "auths: " + auths.keySet().toString());

        URI uri = URI.create(url);
        IO.Options options = IO.Options.builder()
                .setPath("/api/androidSocket/")
                .setAuth(auths)
                .build();
        try {
            socket = IO.socket(uri, options);
        // A successful connect stops ReactivateSocketService, which the end of this method or the
        // disconnect listener may have started.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.d("TESTER_SOCKET", "Connected");
                if(ServicesUtil.checkServiceRunning(context, ReactivateSocketService.class)) {
                    context.stopService(reactivateSocketService);
                    reactivateSocketService = null;
                }
            }
        });
        // The fragment list is checked on the UI thread. The first visible fragment ends the loop:
        // a configuration fragment is told about the failed save, and any other visible fragment
        // gets nothing. Only when no fragment is visible does the offline fallback run.
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(() -> {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                for (Fragment fragment : fragments) {
                    if (fragment.isVisible()) {
                        if(fragment instanceof FragmentConfiguration) {
                            Log.d("TESTER_SOCKET", "Connect error");
                            ((FragmentConfiguration) fragment).handleSaveConnectError();
                        }
                        return;
                    }
                }
                handleFragmentsOnNoInternet(R.string.main_activity_no_internet_connection);
                });
            }
        });
        // Runs on the socket's own thread, so the one-second sleep does not block the UI. The
        // upload services stop while there is no connection, and ReactivateSocketService is
        // started only if it is not already running.
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("TESTER_SOCKET", "Disconnected");
                hasConnection = false;
                runOnUiThread(() -> {
                    if(fragmentUserEntry != null && fragmentUserEntry.isResumed()) {
                        fragmentUserEntry.serverStatusLogic();
                    }
                });
                stopServices();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Log.v("TESTER", "Service interrupted");
                }
                if(!ServicesUtil.checkServiceRunning(context, ReactivateSocketService.class)) {
                    reactivateSocketService = new Intent(context, ReactivateSocketService.class);
                    context.startService(reactivateSocketService);
                }
            }
        });
        // args[0] is expected to be a JSONObject with a "message". Only the three key errors are
        // shown, mapped to a string resource by replacing dots with underscores, for example
        // "wrong.device.key" to wrong_device_key. Other messages and parse failures are only
        // logged.
        socket.on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("TESTER_SOCKET", "error found");
                try {
                    JSONObject error = (JSONObject)args[0];
                    if(error.getString("message").equals("wrong.company.key")
                            || error.getString("message").equals("wrong.security.key")
                            || error.getString("message").equals("wrong.device.key")) {
                        int id = context.getResources().getIdentifier(error.getString("message").replace(".","_"), "string", context.getPackageName());
                        socketErrorFragmentFunctionality(context.getString(id));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The server accepted the handshake. Upload services start, the token and config request
        // chain begins, and user data is requested over the same socket.
        socket.on("success", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                hasConnection = true;
                runOnUiThread(() -> {
                    if(fragmentUserEntry != null && fragmentUserEntry.isResumed()) {
                        fragmentUserEntry.serverStatusLogic();
                    }
                });
                startServices();
                getJwtToken();
                UserSocket.getUserData(context, socket);
            }
        });

            // These helpers attach further event handlers to the same socket, so they must run
            // before connect() below.
            AttendanceBackupUtil.createSendBackupListener(context, socket);
            SnapshotBackupUtil.createSendBackupListener(context, socket);

            UserSocket.init(context, socket);
            AttendanceSocket.init(context, socket);

        socket.connect();
        } catch (Error e) {
                e.printStackTrace();
                Log.d("TESTER_SOCKET", e.toString());
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    Log.v("TESTER", "Service interrupted");
                }
                startSocket();
            }
            // Runs after every connect attempt. The service keeps trying to restore the socket
            // until the connect listener stops it.
            if(!ServicesUtil.checkServiceRunning(context, ReactivateSocketService.class)) {
                reactivateSocketService = new Intent(context, ReactivateSocketService.class);
                context.startService(reactivateSocketService);
            }
    }

    /**
     * Sends the device UUID as mobileUID. An empty result or a non-success status shows an error
     * screen and ends the chain there. Otherwise the token is stored as "jwtToken", and both an
     * exception and a network error still continue to getCompanyConfig.
     */
    private void getJwtToken(){
        JSONObject params = new JSONObject();
        JSONUtil.addToJSONObject(params, "mobileUID", DeviceUtils.findDeviceUUID(getApplicationContext()));

        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                try{
                    Log.d("TESTER", "getMobileToken response received");
                    if(response.getJSONObject("result").length() == 0 || response.getJSONObject("result").getInt("status") != VolleyUtil.RESPONSE_CODE_SUCCESS) {
                        deviceErrorFragment(getResources().getString(R.string.user_entry_no_jwt_contact_us, DeviceUtils.findDeviceUUID(context)));
                        return;
                    }else{
                        PreferencesUtil.putStringPreference(getApplicationContext(), "jwtToken", response.getJSONObject("result").getString("jwtToken"));
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                getCompanyConfig();
            }

            @Override
            public void VolleyOnErrorResponse(Exception error) {
                getCompanyConfig();
            }
        }
        , params, this, "getMobileToken", DatabaseHelperUtil.getQueue());
    }

    /**
     * Socket listeners run off the UI thread, so the fragment transaction is posted to it.
     */
    private void socketErrorFragmentFunctionality(String message){
        final Runnable r = new Runnable() {
            public void run() {
                deviceErrorFragment(message);
            }
        };
        runOnUiThread(r);
    }

    /**
     * Same as deviceErrorFragment, but also switches the LED to the error colour.
     */
    private void handleDeviceErrorFragment(String message){
        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ERROR);
        deviceErrorFragment(message);
    }

    /**
     * executePendingTransactions attaches the fragment right away, so setFragmentMessage runs on a
     * fragment that is already in place.
     */
    private void deviceErrorFragment(String message){
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragmentNoStatuses).commit();
        getSupportFragmentManager().executePendingTransactions();
        fragmentNoStatuses.setFragmentMessage(message);
    }

    /**
     * An empty result array skips the comparison but still goes on to checkForStatuses. A parse
     * error shows the data-issue fallback, and a network error shows the connection-issue
     * fallback.
     */
    private void getCompanyConfig(){
        JSONObject params = new JSONObject();

        JSONUtil.addToJSONObject(params, "deviceId", DeviceUtils.findDeviceUUID(getApplicationContext()));
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                try{
                    // The result is read once as an array to check its length, then read again as
                    // a string for Jackson to parse into CompanyConfig objects.
                    if(response.getJSONArray("result").length() > 0) {
                        List<CompanyConfig> companyConfigResponse = Constants.mapper.readValue(
                                response.getString("result"), new TypeReference<List<CompanyConfig>>() {
                                });
                        JSONObject responseStatus = CompanyConfigUtil.checkForChanges(companyConfigResponse);
                        Log.d("TESTER", "result: " + responseStatus.toString());
                    }
                    checkForStatuses();
                } catch (Exception e){
                    e.printStackTrace();
                    handleFragmentsOnNoInternet(R.string.main_activity_data_issue);
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception error) {
                handleFragmentsOnNoInternet(R.string.main_activity_connection_issue);
            }
        }
        , params, this, "getCompanyConfig", DatabaseHelperUtil.getQueue());
    }

    /**
     * Uses the stored "deviceId" preference, not the UUID sent with the earlier requests. On
     * success the server's statuses are compared with the local table by
     * AttendanceStatusUtil.checkForChanges before status positions are requested.
     */
    private void checkForStatuses(){
        JSONObject params = new JSONObject();

        JSONUtil.addToJSONObject(params, "deviceId", PreferencesUtil.getStringPreference(this, "deviceId", ""));
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
                                         @Override
                                         public void VolleyPostResponse(JSONObject response) {
                                             try{
                                                 if(response.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                                                     Log.d("TESTER", response.getString("result"));
                                                     List<AttendanceStatus> attendanceStatusesResponse = Constants.mapper.readValue(response.getString("result"), new TypeReference<List<AttendanceStatus>>() {
                                                     });
                                                     List<AttendanceStatus> statuses = AttendanceStatusCRUD.getAll();
                                                     AttendanceStatusUtil.checkForChanges(attendanceStatusesResponse, statuses);
                                                     checkForStatusPositions();
                                                 } else {
                                                     // A non-success status shows the server's result
                                                     // text as a toast and then falls back to stored
                                                     // data.
                                                     Toast.makeText(getApplicationContext(), response.getString("result"), Toast.LENGTH_LONG).show();
                                                     handleFragmentsOnNoInternet(R.string.main_activity_no_statuses);
                                                 }
                                             } catch (Exception e){
                                                 e.printStackTrace();
                                                 handleFragmentsOnNoInternet(R.string.main_activity_connection_issue);
                                             }
                                         }

                                         @Override
                                         public void VolleyOnErrorResponse(Exception error) {
                                             handleFragmentsOnNoInternet(R.string.main_activity_connection_issue);
                                         }
                                     }
                , params, this, PreferencesUtil.getStringPreference(getApplicationContext(), "serverUrl", ""), "getAttendanceStatuses", DatabaseHelperUtil.getQueue());
    }

    /**
     * Builds a JSON object from place to value that is stored under PREF_STATUS_MAP. For example,
     * positions (1, "A") and (2, "B") become {"1":"A","2":"B"}. A repeated place keeps the last
     * value, because put replaces it. A "hasLocation" config of exactly "true" adds the location
     * step.
     */
    private void checkForStatusPositions(){
        JSONObject params = new JSONObject();

        JSONUtil.addToJSONObject(params, "mobileUID", PreferencesUtil.getStringPreference(this, "deviceId", ""));
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                try{
                    if(response.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                        Log.d("TESTER", response.getString("result"));
                        List<AttendanceStatusPosition> statusPositionsResponse = Constants.mapper.readValue(response.getString("result"), new TypeReference<List<AttendanceStatusPosition>>() {});
                        JSONObject jsonResult = new JSONObject();
                        for(AttendanceStatusPosition asp:statusPositionsResponse) {
                            jsonResult.put(String.valueOf(asp.statusPlace), asp.statusValue);
                        }
                        PreferencesUtil.putStringPreference(getApplicationContext(), Constants.PREF_STATUS_MAP, jsonResult.toString());
                        CompanyConfig config = CompanyConfigCRUD.getByConfigName("hasLocation");
                        if(config != null && config.configValue.equals("true")) {
                            checkForLocations();
                        }else{
                            createFragmentUserEntry();
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragmentUserEntry).commit();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), response.getString("result"), Toast.LENGTH_LONG).show();
                        handleFragmentsOnNoInternet(R.string.main_activity_no_statuses);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    handleFragmentsOnNoInternet(R.string.main_activity_connection_issue);
                }

            }

            @Override
            public void VolleyOnErrorResponse(Exception error) {
                handleFragmentsOnNoInternet(R.string.main_activity_connection_issue);
            }
        }
                , params, this, PreferencesUtil.getStringPreference(getApplicationContext(), "serverUrl", ""), "getAttendanceStatusesPlace", DatabaseHelperUtil.getQueue());

    }

    /**
     * Sends no parameters. The result is compared as raw text: exactly "[]" means no locations and
     * shows the error screen; any other text is stored unchanged under PREF_LOCATION_LIST.
     */
    private void checkForLocations(){
        JSONObject params = new JSONObject();

        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                try{
                    String locations = response.getString("result");
                    if(locations.equals("[]")){
                        handleDeviceErrorFragment(getResources().getString(R.string.device_configuration_locations_missing, PreferencesUtil.getStringPreference(context, "deviceId")));
                    }else {
                        PreferencesUtil.putStringPreference(getApplicationContext(), Constants.PREF_LOCATION_LIST, locations);
                        createFragmentUserEntry();
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragmentUserEntry).commit();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    handleFragmentsOnNoInternet(R.string.main_activity_connection_issue);
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception error) {
                handleFragmentsOnNoInternet(R.string.main_activity_connection_issue);
            }
        }
                , params, this, PreferencesUtil.getStringPreference(getApplicationContext(), "serverUrl", ""), "getLocations", DatabaseHelperUtil.getQueue());
    }

    /**
     * Decides from local data alone. With no stored statuses the device cannot be used and an
     * error with the company and device ids is shown. When locations are required, a missing list
     * counts as "[]" and also gives an error. In every other case the user-entry screen opens.
     */
    private void handleFragmentsOnNoInternet(int messageId){
        List<AttendanceStatus> attendanceStatusesInDB = AttendanceStatusCRUD.getAll();
        if(attendanceStatusesInDB.size() == 0) {
            handleDeviceErrorFragment(getResources().getString(R.string.user_entry_no_status_contact_us, PreferencesUtil.getStringPreference(this, "companyId"), PreferencesUtil.getStringPreference(this, "deviceId")));
        }else{
            CompanyConfig config = CompanyConfigCRUD.getByConfigName("hasLocation");
            if(config != null && config.configValue.equals("true")) {
                if(!PreferencesUtil.getStringPreference(this, Constants.PREF_LOCATION_LIST, "[]").equals("[]")){
                    createFragmentUserEntry();
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragmentUserEntry).commit();
                }else {
                    handleDeviceErrorFragment(getResources().getString(R.string.device_configuration_locations_missing, PreferencesUtil.getStringPreference(this, "deviceId")));
                }
            }else{
                createFragmentUserEntry();
                getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragmentUserEntry).commit();
            }
        }
    }

    /**
     * Creates a new fragment on each call. Only a "deviceSize" preference that maps to LARGE gets
     * the large layout; any other or missing value gets the small one.
     */
    private void createFragmentUserEntry(){
        if(DeviceSize.getEnumByValue(PreferencesUtil.getStringPreference(this, "deviceSize")) == DeviceSize.LARGE) {
            fragmentUserEntry = new FragmentUserEntry();
        }else{
            fragmentUserEntry = new FragmentUserEntrySmall();
        }
    }

    /**
     * Foreground dispatch with null filters sends every tag to this activity while it is in front,
     * through onNewIntent. nfcAdapter is null when setupNFC was skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(nfcAdapter != null){
            nfcAdapter.enableForegroundDispatch(this, this.pendingIntent, null, null);
        }
        canScan = true;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * DateAndTimeService is started each time the activity becomes visible, unless it is already
     * running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!ServicesUtil.checkServiceRunning(this, DateAndTimeService.class)) {
            startService(new Intent(this, DateAndTimeService.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Receivers are unregistered only when onCreate got far enough to register them, which is
     * marked by q5NFCReceiver not being null. The static socket is disconnected and closed, but
     * the field keeps its reference.
     */
    @Override
    public void onDestroy() {
        if(socket != null) {
            socket.disconnect();
            socket.close();
        }
        if(q5NFCReceiver != null) {
            mInternetAvailabilityChecker.removeInternetConnectivityChangeListener(this);
            unregisterReceiver(databaseChangeReceiver);
            unregisterReceiver(tokenExpiredReceiver);
            unregisterReceiver(tokenCanNotBeRetrieved);
            unregisterReceiver(q5NFCReceiver);
        }
        super.onDestroy();
    }

    /**
     * The tag id bytes are turned into a decimal string by NfcConversionUtils, and that string is
     * the UID handed to nfcLogic.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Parcelable parcelable = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (parcelable != null && canScan) {
                Tag tag = (Tag)parcelable;
                String uid = String.valueOf(NfcConversionUtils.getDecFromBytes(tag.getId()));
                nfcLogic(uid);
        }
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes the tag intent reach this running instance through
     * onNewIntent instead of starting a new one. getDefaultAdapter returns null on devices without
     * NFC.
     */
    private void setupNFC(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    /**
     * Reports "all synced" only when no snapshot and no attendance record with a positive
     * source_user still has uploadTime 0.
     */
    private final BroadcastReceiver databaseChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(fragmentUserEntry != null && fragmentUserEntry.isResumed()) {
                boolean noMoreUnsent = SnapshotRecordCRUD.count(" WHERE uploadTime=0") == 0
                                    && AttendanceRecordCRUD.count(" WHERE uploadTime=0 AND source_user>0") == 0;
                fragmentUserEntry.synchronizationStatusLogic(noMoreUnsent);
            }
        }
    };

    /**
     * Marks the token as missing and starts JwtTokenService once, so startServices will not start
     * it again while it is running.
     */
    private final BroadcastReceiver tokenExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasToken = false;
            Log.d("TESTER", "tokenExpiredReceiver");
            if (!ServicesUtil.checkServiceRunning(getApplicationContext(), JwtTokenService.class)){
                jwtTokenService = new Intent(getApplicationContext(), JwtTokenService.class);
                startService(jwtTokenService);
            }
        }
    };

    /**
     * Stops all services, including the upload services, and shows the no-token message with the
     * stored deviceId.
     */
    private final BroadcastReceiver tokenCanNotBeRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TESTER", "tokenCanNotBeRetrieved");
            stopServices();
            goToNoStatusesFragment(getResources().getString(R.string.user_entry_no_jwt_contact_us, PreferencesUtil.getStringPreference(getApplicationContext(), "deviceId")));
        }
    };

    /**
     * A UID is delivered only while a user-entry fragment is in the container. On any other screen
     * the scan is dropped.
     */
    @Override
    public void nfcLogic(String uid) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if(fragment instanceof BaseFragmentUserEntry) {
            fragmentUserEntry.nfcLogic(uid);
        }
    }

    /**
     * Only configuration and no-statuses fragments are removed. Validating the licence again leads
     * back to fragmentStartup through validationOk.
     */
    public void changeFragment(Fragment fragment){
        if(fragment instanceof FragmentConfiguration || fragment instanceof FragmentNoStatuses) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        LicenceValidatorUtil.validateLicence(this);
    }

    /**
     * Passed on only while the user-entry fragment is the current screen.
     */
    public void getCompanyConfiguration(){
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if(fragment instanceof BaseFragmentUserEntry) {
            fragmentUserEntry.getCompanyConfiguration();
        }
    }

    /**
     * && binds tighter than ||. LARGE with access control YES gives true, LARGE with any other
     * value gives false, SMALL always gives true, and an unknown size gives false.
     */
    public boolean isBluetoothEnabled(){
        DeviceSize deviceSize = DeviceSize.getEnumByValue(PreferencesUtil.getStringPreference(this, "deviceSize"));
        AccessControl accessControl = AccessControl.getEnumByValue(PreferencesUtil.getStringPreference(this, "accessControl"));

        return deviceSize == DeviceSize.LARGE && accessControl == AccessControl.YES
                || deviceSize == DeviceSize.SMALL;
    }

    /**
     * The Bluetooth service is stopped only on devices that use it, since isBluetoothEnabled uses
     * the same rule.
     */
    public void goToConfigurationFragment(){
        if(isBluetoothEnabled()){
            mBTService.stop();
        }
        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragmentConfiguration).commit();
    }

    /**
     * Same steps as deviceErrorFragment, without changing the LED. It is public so fragments and
     * receivers can call it.
     */
    public void goToNoStatusesFragment(String message){
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragmentNoStatuses).commit();
        getSupportFragmentManager().executePendingTransactions();
        fragmentNoStatuses.setFragmentMessage(message);
    }

    /**
     * Static and needs context from onCreate. Each service is started only when it is not already
     * running. The token service also needs hasToken to be false.
     */
    public static void startServices() {
        if(!hasToken && !ServicesUtil.checkServiceRunning(context, JwtTokenService.class)) {
            jwtTokenService = new Intent(context, JwtTokenService.class);
            context.startService(jwtTokenService);
        }
        if(!ServicesUtil.checkServiceRunning(context, AttendanceUploadService.class)) {
            attendanceUploadService = new Intent(context, AttendanceUploadService.class);
            context.startService(attendanceUploadService);
        }

        if(!ServicesUtil.checkServiceRunning(context, SnapshotUploadService.class)) {
            snapshotUploadService = new Intent(context, SnapshotUploadService.class);
            context.startService(snapshotUploadService);
        }
    }

    /**
     * Each service is stopped only when running, using the intent kept when it was started, and
     * that field is then cleared.
     */
    public static void stopServices() {
        if(ServicesUtil.checkServiceRunning(context, JwtTokenService.class)) {
            context.stopService(jwtTokenService);
            jwtTokenService = null;
        }
        if(ServicesUtil.checkServiceRunning(context, AttendanceUploadService.class)) {
            context.stopService(attendanceUploadService);
            attendanceUploadService = null;
        }
        if(ServicesUtil.checkServiceRunning(context, SnapshotUploadService.class)) {
            context.stopService(snapshotUploadService);
            snapshotUploadService = null;
        }
    }

    /**
     * Ignored until a user-entry fragment exists. A new socket is started only when none was ever
     * created; an existing socket is left as it is.
     */
    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        if(fragmentUserEntry == null){
            return;
        }
        fragmentUserEntry.changeWifiStatus(isConnected);
        if(isConnected && socket == null) {
            startSocket();
        }
    }

    /**
     * Licence accepted: startup goes on to the server connection.
     */
    @Override
    public void validationOk() {
        fragmentStartup();
    }

    /**
     * A rejected licence shows its message on the no-statuses screen, and nothing connects.
     */
    @Override
    public void validationError(String message) {
        goToNoStatusesFragment(message);
    }
}

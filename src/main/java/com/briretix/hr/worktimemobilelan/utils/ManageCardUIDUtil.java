/*
 * Runs one attendance check from a card number, an mdbPin or a qrCodeId held in a JSONObject.
 * manageUserCheck validates the input, builds an optional snapshot name and hands off to
 * sendDataFunctionality, which saves an AttendanceRecord locally, may take a photo and posts the
 * record to the server's "saveAttendance" endpoint. A successful response marks the record
 * uploaded and syncs the returned user into the local user table. An error response or an unusable
 * reply goes to errorResponseHandler, which either deletes the record or falls back to a matching
 * active local user. The static fragment is used by every step and must implement
 * StatusChangeListener and extend BaseFragmentUserEntry, because the callbacks cast it to both.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.briretix.hr.ledcolorchangelibrary.AvailableActionsEnum;
import com.briretix.hr.ledcolorchangelibrary.LedColorChange;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.asynctasks.BluetoothRelayAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.UserCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.User;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.enums.DeviceSize;
import com.briretix.hr.worktimemobilelan.fragment.BaseFragmentUserEntry;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.StatusChangeListener;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageCardUIDUtil {

    /**
     * These fields hold the state of the most recent check. The response callbacks read the
     * fragment when they fire; each check's own record and data are handed to its callbacks.
     */
    private static Fragment fragment;
    private static JSONObject jsonData;

    /**
     * Entry point for a check. Both arguments are stored in the static fields first because
     * validateCheckData, getCheckString and handleSnapshoot read those fields instead of taking
     * parameters. Invalid input shows a long Toast and returns before any record is created.
     */
    public static void manageUserCheck(final Fragment fragment, final int checkType, final int locationId, final JSONObject jsonData) {

        ManageCardUIDUtil.fragment = fragment;

        ManageCardUIDUtil.jsonData = jsonData;

        // Any negative type is rejected except Integer.MIN_VALUE, so -1 stops here while 0 or
        // Integer.MIN_VALUE continue.
        if (checkType < 0 && checkType != Integer.MIN_VALUE) {
            Toast.makeText(fragment.getActivity(), ManageCardUIDUtil.fragment.getActivity().getString(R.string.manage_card_status_not_valid), Toast.LENGTH_LONG).show();

            return;
        }

        int dataStatus = validateCheckData();

        // validateCheckData returns -1 for valid input and otherwise a string resource id, which
        // is shown directly as the Toast text.
        if (-1 != dataStatus) {
            Toast.makeText(ManageCardUIDUtil.fragment.getActivity(), ManageCardUIDUtil.fragment.getActivity().getString(dataStatus), Toast.LENGTH_LONG).show();

            return;
        }

        String snapshot = handleSnapshoot(getCheckString());

        sendDataFunctionality(checkType, locationId, snapshot, jsonData);
    }

    /**
     * Returns -1 when the data is usable, else the resource id of the first failing rule, checked
     * in the order cardNum, mdbPin, qrCodeId. At least one of the three keys must be present. A
     * present cardNum must be non-empty, and a present mdbPin must be non-empty and contain a
     * dash: "12-345" passes, "12345" fails. A present qrCodeId must not read as -1.
     */
    private static int validateCheckData() {
        if (!jsonData.has("cardNum") && !jsonData.has("mdbPin") && !jsonData.has("qrCodeId")) {
            return R.string.manage_card_data_not_entered;
        }

        if (jsonData.has("cardNum") && (JSONUtil.getString(jsonData, "cardNum") == null || JSONUtil.getString(jsonData, "cardNum").length() == 0)) {
            return R.string.manage_card_card_format_not_valid;
        }

        if (jsonData.has("mdbPin") && (JSONUtil.getString(jsonData, "mdbPin") == null || JSONUtil.getString(jsonData, "mdbPin").length() == 0 || !JSONUtil.getString(jsonData, "mdbPin").contains("-"))) {
            return R.string.manage_card_id_pin_not_valid;
        }

        if (jsonData.has("qrCodeId") && JSONUtil.getInt(jsonData, "qrCodeId") == -1) {
            return R.string.manage_card_user_id_not_valid;
        }

        return -1;
    }

    /**
     * Picks the value a snapshot name is built from, preferring cardNum, then mdbPin, then
     * qrCodeId as decimal text. The empty string comes back only when none of the keys exists,
     * which validation has already ruled out on this path.
     */
    private static String getCheckString() {
        if (jsonData.has("cardNum")) {
            return JSONUtil.getString(jsonData, "cardNum");
        }

        if (jsonData.has("mdbPin")) {
            return JSONUtil.getString(jsonData, "mdbPin");
        }

        if (jsonData.has("qrCodeId")) {
            return Integer.toString(JSONUtil.getInt(jsonData, "qrCodeId"));
        }

        return "";
    }

    /**
     * Returns an empty name unless the company config enables "snapshot" and the stored deviceSize
     * preference maps to DeviceSize.LARGE. sendDataFunctionality uses the same test to decide
     * whether to take the photo.
     */
    private static String handleSnapshoot(final String checkString) {
        String snapshot = "";

        if (CompanyConfigUtil.getBooleanValue("snapshot") && (DeviceSize.getEnumByValue(PreferencesUtil.getStringPreference(ManageCardUIDUtil.fragment.getActivity(), "deviceSize")) == DeviceSize.LARGE)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String currentDateTimeString = simpleDateFormat.format(new Date());
            String companyId = PreferencesUtil.getStringPreference(ManageCardUIDUtil.fragment.getActivity(), "companyId");

            // The name is the optional companyId prefix, a yyyyMMddHHmmss timestamp and the check
            // value with each dash turned into an underscore. For example, companyId "C1" and
            // mdbPin "12-345" give "C1_<timestamp>_12_345", and an empty companyId drops the "C1_"
            // part.
            snapshot = (companyId.length() > 0 ? companyId + "_" : "") + currentDateTimeString + "_" + checkString.replaceAll("-", "_");
        }

        return snapshot;
    }

    /**
     * Reads the static fragment, so it must already be set even when this is called directly
     * rather than through manageUserCheck.
     */
    public static void sendDataFunctionality(final int checkType, final int locationId, final String snapshot, final JSONObject json) {
        final AttendanceRecord attendanceRecord = new AttendanceRecord();
        // Create, check and source times are all taken now, before the network call, so they
        // reflect when the check happened.
        attendanceRecord.setCreateMillis(System.currentTimeMillis());
        attendanceRecord.setCheckTime(DateUtil.getCurrentTimeStamp());
        attendanceRecord.setSource_time(DateUtil.getCurrentTimeStamp());
        attendanceRecord.setCheckType(checkType);
        attendanceRecord.setSource_type(checkType);
        attendanceRecord.setData_source(Constants.DATASOURCE);

        if (CompanyConfigUtil.getBooleanValue("geoIp")) {
            attendanceRecord.setGEOIP(Constants.lastValidLocation);
        }

        attendanceRecord.setSensorid(DeviceUtils.findDeviceUUID(fragment.getActivity()));
        attendanceRecord.setUploadTime(0L);
        attendanceRecord.setSnapshot(snapshot);
        attendanceRecord.setCompanyId(PreferencesUtil.getStringPreference(fragment.getActivity(), "companyId", ""));
        attendanceRecord.setLicenceId(0);

        if (json.has("cardNum")) {
            attendanceRecord.setCardNum(JSONUtil.getString(json, "cardNum"));
        }

        if (json.has("mdbPin")) {
            attendanceRecord.setMdbPin(JSONUtil.getString(json, "mdbPin"));
        }

        if (json.has("qrCodeId")) {
            attendanceRecord.setQrCodeId(JSONUtil.getInt(json, "qrCodeId"));
        }

        attendanceRecord.setLocationId(locationId);

        // The record is saved locally before posting, and the row id returned by add becomes
        // logid. The camera, the error handler's delete and update, and the snapshot record all
        // refer to the record through this id.
        attendanceRecord.setLogid((int) AttendanceRecordCRUD.add(fragment.getActivity(), attendanceRecord));

        Log.d("TESTER", "snapshot: " + CompanyConfigUtil.getBooleanValue("snapshot"));

        // Camera failures are swallowed, so a photo problem never stops the attendance post below.
        try {
            if (CompanyConfigUtil.getBooleanValue("snapshot") && (DeviceSize.getEnumByValue(PreferencesUtil.getStringPreference(fragment.getActivity(), "deviceSize")) == DeviceSize.LARGE)) {
                new CameraUtil(fragment.getActivity(), attendanceRecord.getLogid()).takePhoto(checkType + "", snapshot);
            }
        } catch (Exception ignored) {

        }

        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            public void VolleyPostResponse(JSONObject jsonObject) {
                Log.d("TESTER", jsonObject.toString());

                try {
                    // Only a status equal to RESPONSE_CODE_SUCCESS counts as accepted. Any other
                    // status, or a missing key that makes a getter throw, is handled as a 422 and
                    // goes to the local-user fallback.
                    if (jsonObject.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                        // The record is looked up by the id the server returns, not by the local
                        // logid. If no local row has that id, the upload time is simply left at 0.
                        AttendanceRecord attendanceRec = AttendanceRecordCRUD.getById(jsonObject.getInt("id"));

                        if (attendanceRec != null) {
                            attendanceRec.setUploadTime(System.currentTimeMillis());

                            AttendanceRecordCRUD.update(fragment.getActivity(), attendanceRec);
                        }

                        final JSONObject user = jsonObject.getJSONObject("user");

                        ((StatusChangeListener) fragment).showCheckedUserName(user.getString("firstName"));

                        handleResultForStatus(Constants.AUDIO_BIN_SUCCESS_SHORT, AvailableActionsEnum.SUCCESS, R.string.fragment_user_status_check_successful, "");

                        User userFromDatabase = UserCRUD.getByUserId(user.getInt("id"));

                        // An unknown user is inserted from the response. A known one is
                        // overwritten only when the server's updateTime is newer than the stored
                        // one, so equal or older server data leaves the local row unchanged.
                        if (userFromDatabase == null) {
                            userFromDatabase = new User();

                            userFromDatabase.setUserid(user.getInt("id"));
                            userFromDatabase.setCompanyId(PreferencesUtil.getStringPreference(fragment.getActivity(), "companyId"));
                            userFromDatabase.setName(user.getString("firstName"));
                            userFromDatabase.setCardnum(user.getString("cardnumMobile"));
                            userFromDatabase.setMdbId(user.getString("mdbId"));
                            userFromDatabase.setMdbPin(user.getString("mdbPin"));
                            userFromDatabase.setUpdateTime(System.currentTimeMillis());
                            userFromDatabase.setActive(true);

                            UserCRUD.add(userFromDatabase);
                        } else {
                            long timestamp = user.getLong("updateTime");

                            if (timestamp > userFromDatabase.getUpdateTime()) {
                                userFromDatabase.setName(user.getString("firstName"));
                                userFromDatabase.setCardnum(user.getString("cardnumMobile"));
                                userFromDatabase.setMdbId(user.getString("mdbId"));
                                userFromDatabase.setMdbPin(user.getString("mdbPin"));
                                userFromDatabase.setUpdateTime(timestamp);

                                UserCRUD.update(userFromDatabase);
                            }
                        }

                        new BluetoothRelayAsyncTask(fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        ((BaseFragmentUserEntry) fragment).onBeforeBlinkingTimerActionFinished(R.drawable.drw_button_gradient_success);
                    } else {
                        errorResponseHandler(attendanceRecord, json, 422, "Unprocessable Entity");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    errorResponseHandler(attendanceRecord, json, 422, "Unprocessable Entity");
                }

            }

            // The error is cast to VolleyError, so this callback expects Volley errors only. The
            // status passed on comes from the body's "status" when the body is JSON, is 500 when
            // the body is empty or not JSON, and comes from parseVolleyErrorStatus when there is
            // no body at all.
            public void VolleyOnErrorResponse(Exception error) {
                ServicesUtil.handleExpiredToken(fragment.getActivity(), error);

                VolleyError volleyError = (VolleyError) error;

                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String body = new String(volleyError.networkResponse.data, Charset.defaultCharset());

                    if (body.length() == 0) {
                        errorResponseHandler(attendanceRecord, json, 500, "Internal error");
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            String message;

                            if (jsonObject.has("error")) {
                                message = jsonObject.getString("error");
                            } else {
                                message = "Internal server error!";
                            }

                            // A body {"status":505,"error":"..."} passes 505 and that message,
                            // which deletes the record. A JSON body without "status" makes getInt
                            // throw JSONException and lands in the 500 branch.
                            errorResponseHandler(attendanceRecord, json, jsonObject.getInt("status"), message);
                        } catch (JSONException e) {
                            errorResponseHandler(attendanceRecord, json, 500, "Internal error");
                        }
                    }
                } else {
                    errorResponseHandler(attendanceRecord, json, VolleyUtil.parseVolleyErrorStatus(volleyError), volleyError.getMessage());
                }

            }
        }, attendanceRecord.toJSON(), fragment.getActivity(), PreferencesUtil.getStringPreference(fragment.getActivity(), "serverUrl", ""), "saveAttendance", DatabaseHelperUtil.getQueue());
    }

    /**
     * Status 505 ends the check as failed and removes the saved record. Every other code,
     * including 422 and 500, tries a locally stored active user. If none is found, the record is
     * deleted and an error is shown. Otherwise the record is kept with an upload time of 0, linked
     * to that user, and the check is shown as successful.
     */
    private static void errorResponseHandler(final AttendanceRecord attendanceRecord, final JSONObject jsonData, final int code, final String message) {
        Log.d("TESTER", "status:" + code + "; message: " + message);

        if (505 == code) {
            AttendanceRecordCRUD.delete(fragment.getActivity(), attendanceRecord.getLogid());

            handleResultForStatus(Constants.AUDIO_NFC_ERROR, AvailableActionsEnum.ERROR, R.string.fragment_user_status_check_error, message);

            ((BaseFragmentUserEntry) fragment).onBeforeBlinkingTimerActionFinished(R.drawable.drw_button_gradient_error);

            return;
        }

        // Otherwise fall back to the locally stored user matching the entered data
        User userFromDatabase = getUserFromCheck(attendanceRecord, jsonData);

        if (userFromDatabase == null) {
            AttendanceRecordCRUD.delete(fragment.getActivity(), attendanceRecord.getLogid());

            handleResultForStatus(Constants.AUDIO_NFC_ERROR, AvailableActionsEnum.ERROR, R.string.fragment_user_status_check_error, ManageCardUIDUtil.fragment.getActivity().getString(R.string.fragment_user_toast_status_check_unsuccessful_card_not_found));

            ((BaseFragmentUserEntry) fragment).onBeforeBlinkingTimerActionFinished(R.drawable.drw_button_gradient_error);

            return;
        }

        attendanceRecord.setSource_user(userFromDatabase.getUserid());

        AttendanceRecordCRUD.update(fragment.getActivity(), attendanceRecord);

        ((StatusChangeListener) fragment).showCheckedUserName(userFromDatabase.getName());

        handleResultForStatus(Constants.AUDIO_BIN_SUCCESS_SHORT, AvailableActionsEnum.SUCCESS, R.string.fragment_user_status_check_successful, "");

        ((BaseFragmentUserEntry) fragment).onBeforeBlinkingTimerActionFinished(R.drawable.drw_button_gradient_success);

        new BluetoothRelayAsyncTask(fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches on the same key order as getCheckString, reading the values back from the record,
     * which sendDataFunctionality copied from this json. Returns null when no key is present.
     */
    private static User getUserFromCheck(final AttendanceRecord attendanceRecord, final JSONObject jsonData) {
        if (jsonData.has("cardNum")) {
            return UserCRUD.getActiveUserByForData("Cardnum='" + escapeSql(attendanceRecord.getCardNum()) + "'");
        } else if (jsonData.has("mdbPin")) {
            // The limit of -1 keeps empty trailing parts, so "12-" gives mdbId "12" and an empty
            // pin. Validation guarantees a dash, so index 1 exists. For "12-345-6", the trailing
            // "6" is ignored.
            String[] checkData = attendanceRecord.getMdbPin().split("-", -1);

            return UserCRUD.getActiveUserByForData("mdbId='" + escapeSql(checkData[0]) + "' AND mdbPin='" + escapeSql(checkData[1]) + "'");
        } else if (jsonData.has("qrCodeId")) {
            return UserCRUD.getActiveUserByForData("Userid=" + attendanceRecord.getQrCodeId());
        } else {
            return null;
        }
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(final String value) {
        // For example, O'Neil becomes O''Neil, and null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The sound plays only if the company config enables "enableSound". The LED color and the
     * fragment's status text are always updated, with stateVal resolved as a string resource and
     * description, possibly empty, as extra text.
     */
    private static void handleResultForStatus(final int fileId, final AvailableActionsEnum resultEnum, final int stateVal, final String description) {
        if (CompanyConfigUtil.getBooleanValue("enableSound")) {
            SoundManager.getInstance().playClickSound(fileId);
        }

        LedColorChange.changeActiveLedColor(resultEnum);

        ((StatusChangeListener) fragment).handleStatusContainers(fragment.getActivity().getString(stateVal), description);
    }
}

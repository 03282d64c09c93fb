/*
 * Checks the device's licence with the server and reports the result to the activity, which must
 * be a MainActivity that also implements LicenceValidatorListener. Without a stored device id it
 * opens the configuration screen and reports nothing. Otherwise it posts the id to the
 * activateDevice method. A normal reply stores the licence id and activation time, while an error
 * reply with status 519 is checked for an unknown device or a licence that does not match the
 * stored one. Every other outcome ends in validationOk or validationError.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.LicenceValidatorListener;

import org.json.JSONObject;

public class LicenceValidatorUtil {

    public static void validateLicence(Activity activity){
        String mobileUID = PreferencesUtil.getStringPreference(activity, Constants.PREF_DEVICE_ID, Constants.DEFAULT_DEVICE_ID);
        if(mobileUID == null || mobileUID.length() == 0 || mobileUID.equals(Constants.DEFAULT_DEVICE_ID)){
            //Go to configuration if mobileUID is not set
            ((MainActivity)activity).goToConfigurationFragment();
            return;
        }
        JSONObject postJSON = new JSONObject();
        JSONUtil.addToJSONObject(postJSON, "mobileUID", mobileUID);
        VolleyUtil.volleyPostRequest(new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject result) {
                try {
                    // A reply without the error flag counts as a failure, the same as an error
                    // value of true.
                    if(!result.has("error") || result.getBoolean("error")){
                       ((LicenceValidatorListener)activity).validationError(activity.getString(R.string.device_configuration_activation_error));
                        return;
                    }
                    // Any JSON failure from here on, such as a missing newLicence, id or
                    // activationTime, lands in the catch and reports an activation error. A record
                    // already inserted below stays in place.
                    JSONObject licence = result.getJSONObject("newLicence");
                    if (result.has("newestLogId")) {
                        JSONObject newestLog = result.getJSONObject("newestLogId");
                        if(newestLog.has("sourceId")) {
                            // When the server sends a newest log with a sourceId, a record with
                            // Logid 1 and the current times is added first, and then that sourceId
                            // is passed to AttendanceRecordCRUD.changeAI.
                            AttendanceRecord firstOne = new AttendanceRecord();
                            firstOne.createMillis = System.currentTimeMillis();
                            firstOne.uploadTime = System.currentTimeMillis();
                            firstOne.Logid = 1;
                            AttendanceRecordCRUD.add(activity, firstOne);
                            AttendanceRecordCRUD.changeAI(activity, newestLog.getInt("sourceId"));
                        }
                    }
                        PreferencesUtil.putIntPreference(activity, Constants.PREF_LICENCE_ID, licence.getInt("id"));
                        PreferencesUtil.putLongPreference(activity, Constants.PREF_LICENCE_ACTIVATION_TIME, licence.getLong("activationTime"));
                    ((LicenceValidatorListener)activity).validationOk();
                }
                catch (Exception e){
                    ((LicenceValidatorListener)activity).validationError(activity.getString(R.string.device_configuration_activation_error));
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception exception) {
                exception.printStackTrace();
                try {
                    // An exception that is not a VolleyError, or has no networkResponse, throws
                    // here and ends in the server-data-incorrect error. Any status other than 519
                    // skips the checks and reports validationOk.
                    if(((VolleyError)exception).networkResponse.statusCode == 519) {
                        JSONObject response = new JSONObject(new String(((VolleyError) exception).networkResponse.data, "UTF-8"));
                        // The error body is decoded as UTF-8 JSON. hasDevice being false means the
                        // server does not know this device id.
                        if (response.has("hasDevice") && !response.getBoolean("hasDevice")) {
                            ((LicenceValidatorListener) activity).validationError(activity.getResources().getString(R.string.device_configuration_deviceid_dont_exists, PreferencesUtil.getStringPreference(activity, Constants.PREF_DEVICE_ID)));
                            return;
                        }
                        else if (response.has("isActivated") && response.getBoolean("isActivated")) {
                            JSONObject licence = response.getJSONObject("licence");
                            // Only fields present in the reply are compared. With a stored licence
                            // id of 12, a reply with id 12 and an equal activationTime falls
                            // through to validationOk, while id 13 reports the device id as
                            // already in use. An isActivated flag that is false or absent also
                            // ends in validationOk.
                            if( (licence.has("id") && licence.getInt("id") != PreferencesUtil.getIntPreference(activity, Constants.PREF_LICENCE_ID)) || (licence.has("activationTime") && licence.getLong("activationTime") != PreferencesUtil.getLongPreference(activity, Constants.PREF_LICENCE_ACTIVATION_TIME))){
                                ((LicenceValidatorListener) activity).validationError(activity.getResources().getString(R.string.device_configuration_deviceid_already_in_use, PreferencesUtil.getStringPreference(activity, Constants.PREF_DEVICE_ID)));
                                return;
                            }
                        }
                    }
                    ((LicenceValidatorListener)activity).validationOk();
                }
                catch (Exception e){
                    e.printStackTrace();
                    ((LicenceValidatorListener)activity).validationError(activity.getResources().getString(R.string.device_configuration_server_data_incorrect));
                }
            }
        }, postJSON, activity, Constants.PHP_METHOD_ACTIVATE_DEVICE, DatabaseHelperUtil.getQueue());
    }
}

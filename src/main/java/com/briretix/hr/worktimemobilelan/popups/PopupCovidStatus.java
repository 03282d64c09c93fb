/*
 * Shows a certificate check result from a JSON reply in an overlay. show() tests certValid, then
 * dateValid, and only for a valid, in-date certificate builds a summary of name, localized
 * certificate type and expiry date. The expiry is read from the nested object named by the type
 * field, parsed as an ISO-8601 timestamp and reformatted, with the time shown only for tests. Each
 * branch sets text and icon before making the popup visible.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PopupCovidStatus implements View.OnClickListener {

    private Activity activity;

    private RelativeLayout popup;
    private TextView tvResult;
    private ImageView ivCovidValidity;


    public PopupCovidStatus(Activity activity, View parentView) {
        this.activity = activity;

        popup = (RelativeLayout) parentView.findViewById(R.id.popup_covid_status);
        popup.findViewById(R.id.tv_close).setOnClickListener(this);
        tvResult = (TextView) popup.findViewById(R.id.tv_result);
        ivCovidValidity = (ImageView) popup.findViewById(R.id.iv_covid_validity);
    }

    public void show(JSONObject json){
        Log.d("TESTER", "json: " + json.toString());
        // An invalid certificate shows the format message alone, without reading type or dates.
        if(!JSONUtil.getBoolean(json, "certValid")){
            tvResult.setText(activity.getResources().getString(R.string.popup_covid_status_invalid_format));
            ivCovidValidity.setImageResource(R.drawable.ic_cancel);
            popup.setVisibility(View.VISIBLE);
            return;
        }

        if(!JSONUtil.getBoolean(json, "dateValid")){
            // A valid certificate that is out of date shows a message that includes its formatted
            // expiry.
            tvResult.setText(activity.getResources().getString(R.string.popup_covid_status_result_negative, getExpireDate(json)));
            ivCovidValidity.setImageResource(R.drawable.ic_cancel);
            popup.setVisibility(View.VISIBLE);
            return;
        }

        JSONObject result = convertMultipleResultTypesToSingle(json);
        // Html.fromHtml lets the positive string resource carry markup around the three inserted
        // values.
        tvResult.setText(Html.fromHtml(activity.getResources().getString(R.string.popup_covid_status_result_positive, 
                JSONUtil.getString(result, "person"), JSONUtil.getString(result, "type"), JSONUtil.getString(result, "validSince"))));
        ivCovidValidity.setImageResource(R.drawable.ic_check);
        popup.setVisibility(View.VISIBLE);
    }



    /**
     * Flattens the reply into person, type and validSince keys; validSince is filled from
     * getExpireDate.
     */
    private JSONObject convertMultipleResultTypesToSingle(JSONObject json) {
        JSONObject result = new JSONObject();

        JSONUtil.addToJSONObject(result, "person", JSONUtil.getString(json, "firstName") + " " + JSONUtil.getString(json, "lastName"));

        String type = JSONUtil.getString(json, "type");

        // Any type value other than vaccine, recovery or test maps to the invalid-type label.
        if(type.equals("vaccine")){
            JSONUtil.addToJSONObject(result, "type", activity.getResources().getString(R.string.popup_covid_status_result_positive_vaccine));
        } else if(type.equals("recovery")){
            JSONUtil.addToJSONObject(result, "type", activity.getResources().getString(R.string.popup_covid_status_result_positive_recovery));
        } else if(type.equals("test")){
            JSONUtil.addToJSONObject(result, "type", activity.getResources().getString(R.string.popup_covid_status_result_positive_test));
        } else {
            JSONUtil.addToJSONObject(result, "type", activity.getResources().getString(R.string.popup_covid_status_result_positive_invalid));
        }

        JSONUtil.addToJSONObject(result, "validSince", getExpireDate(json));

        return result;
    }

    private String getExpireDate(JSONObject json){
        String type = JSONUtil.getString(json, "type");
        // The type value is also the key of its detail object, so type "vaccine" reads the expire
        // field of the "vaccine" object.
        JSONObject typeDetails = JSONUtil.getJSONObject(json, type);

        String expireDate = JSONUtil.getString(typeDetails, "expire");
        // Tests keep hours and minutes; vaccine and recovery show the day only.
        String format = type.equals("test") ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy";

        return convertDate(expireDate, format);
    }

    private String convertDate(String date, String format) {
        try {
            // Pattern XXX accepts an ISO-8601 offset such as +02:00 or Z; both formats use the
            // device's default time zone, so the shown time is converted to it.
            SimpleDateFormat dateFormatInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            Date d = dateFormatInput.parse(date);
            SimpleDateFormat dateFormatOutput = new SimpleDateFormat(format);
            return dateFormatOutput.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A date that is missing or fails to parse yields an empty string, which appears as a
        // blank in the message.
        return "";
    }

    public boolean isShown() {
        return popup.isShown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_close:
                popup.setVisibility(View.GONE);
                break;
        }
    }
}

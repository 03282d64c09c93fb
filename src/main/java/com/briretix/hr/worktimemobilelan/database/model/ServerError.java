/*
 * Records an error reply from a server as a row of the serverError table: a numeric code, the
 * reply text and the local time it was recorded. Instances are built either field by field or
 * straight from a JSON reply. toJSON turns one back into a report with a formatted timestamp.
 */
package com.briretix.hr.worktimemobilelan.database.model;

import com.briretix.hr.worktimemobilelan.utils.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ServerError {
    public static final String TABLE_NAME = "serverError";

    public static final String COLUMN_RB = "rb";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_MILLIS = "millis";

    // Create table SQL query
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("
            + COLUMN_RB + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_CODE + " INTEGER,"
            + COLUMN_TEXT + " TEXT,"
            + COLUMN_MILLIS + " BIGINT"
            + ")";

    private int rb;
    private int code;
    private String text;
    private long millis;

    public void setRb(int rb){
        this.rb = rb;
    }
    public void setCode(int code){
        this.code = code;
    }
    public void setText(String text){
        this.text = text;
    }
    public void setMillis(long millis){
        this.millis = millis;
    }
    public ServerError(){}
    public ServerError(int rb,int code,String text,long millis){
        this.rb = rb;
        this.code = code;
        this.text = text;
        this.millis = millis;
    }

    public int getRb(){
        return rb;
    }
    public int getCode(){
        return code;
    }
    public String getText(){
        return text;
    }
    public long getMillis(){
        return millis;
    }

    /**
     * Reads the code from the reply's status key and the text from its result key through
     * JSONUtil, and stamps millis with the current system time, so the time is when the object was
     * built, not when the server answered; rb stays 0 until set.
     */
    public ServerError(JSONObject json){
        code = JSONUtil.getInt(json,"status");
        text = JSONUtil.getString(json,"result");
        millis = System.currentTimeMillis();
    }

    /**
     * The report carries rb, the text under errorDump and millis formatted as yyyy-MM-dd HH:mm:ss
     * on a 24-hour clock in the default time zone, with no milliseconds; the code field is not
     * included.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json,COLUMN_RB,rb);
        JSONUtil.addToJSONObject(json,"errorDump",text);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf.format(new Date(millis));
        JSONUtil.addToJSONObject(json,"datetime",dateStr);
        return json;
    }
}

/*
 * Describes a stored snapshot entry: its name, upload and save times, licence and company ids, an
 * attendance id, plus a data string. The schema in CREATE_TABLE covers every field except data, so
 * data lives only on the object and in toJSON. One constructor takes data and one does not. toJSON
 * writes the fields under their column names plus a data key.
 */
package com.briretix.hr.worktimemobilelan.database.model;

import com.briretix.hr.worktimemobilelan.utils.JSONUtil;

import org.json.JSONObject;

public class SnapshotRecord {

    public static final String TABLE_NAME = "snapshot";
    public static final String COLUMN_RB = "rb";
    public static final String COLUMN_SNAPSHOT_NAME = "snapshotName";
    public static final String COLUMN_UPLOAD_TIME = "uploadTime";
    public static final String COLUMN_SAVE_TIME = "saveTime";
    public static final String COLUMN_LICENCE_ID = "licenceId";
    public static final String COLUMN_COMPANY_ID = "companyId";
    /**
     * attendanceId is a plain INTEGER column; the schema declares no constraint tying it to a row
     * of any other table.
     */
    public static final String COLUMN_ATTENDANCE_ID = "attendanceId";

    // SQL to create table snapshot
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + "("
            + COLUMN_RB + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_SNAPSHOT_NAME + " TEXT,"
            + COLUMN_UPLOAD_TIME + " BIGINT,"
            + COLUMN_SAVE_TIME + " BIGINT,"
            + COLUMN_LICENCE_ID + " INTEGER,"
            + COLUMN_COMPANY_ID + " INTEGER,"
            + COLUMN_ATTENDANCE_ID + " INTEGER"
            + ")";

    public int rb;
    public String snapshotName;
    public long uploadTime;
    public long saveTime;
    /**
     * data has no column in CREATE_TABLE, so it only gets a value through the eight-argument
     * constructor, setData or the public field itself.
     */
    public String data;
    public int licenceId;
    public String companyId;
    public int attendanceId;

    public void setRb(int rb){
        this.rb = rb;
    }
    public void setSnapshotName(String snapshotName){
        this.snapshotName = snapshotName;
    }
    public void setUploadTime(long uploadTime){
        this.uploadTime = uploadTime;
    }
    public void setSaveTime(long saveTime){
        this.saveTime = saveTime;
    }
    public void setData(String data){
        this.data = data;
    }
    public void setLicenceId(int licenceId){
        this.licenceId = licenceId;
    }
    public void setCompanyId(String companyId){
        this.companyId = companyId;
    }
    public void setAttendanceId(int attendanceId){
        this.attendanceId = attendanceId;
    }
    /**
     * Leaves all fields at their defaults: numbers 0 and strings null, data included.
     */
    public SnapshotRecord(){}
    public SnapshotRecord(int rb,String snapshotName,long uploadTime,long saveTime,String data,int licenceId,String companyId,int attendanceId){
        this.rb = rb;
        this.snapshotName = snapshotName;
        this.uploadTime = uploadTime;
        this.saveTime = saveTime;
        this.data = data;
        this.licenceId = licenceId;
        this.companyId = companyId;
        this.attendanceId = attendanceId;
    }

    public int getRb(){
        return rb;
    }
    public String getSnapshotName(){
        return snapshotName;
    }
    public long getUploadTime(){
        return uploadTime;
    }
    public long getSaveTime(){
        return saveTime;
    }
    public String getData(){
        return data;
    }
    public int getLicenceId(){
        return licenceId;
    }
    public String getCompanyId(){
        return companyId;
    }
    public int getAttendanceId(){
        return attendanceId;
    }

    /**
     * Takes the seven column values in CREATE_TABLE order and leaves data null; with the same
     * other arguments it gives the same record as the eight-argument constructor, but with no
     * payload.
     */
    public SnapshotRecord(int rb,String snapshotName,long uploadTime,long saveTime,int licenceId,String companyId,int attendanceId){
        this.rb = rb;
        this.snapshotName = snapshotName;
        this.uploadTime = uploadTime;
        this.saveTime = saveTime;
        this.licenceId = licenceId;
        this.companyId = companyId;
        this.attendanceId = attendanceId;
    }

    /**
     * Keys come from the COLUMN_ constants, so the JSON names follow the column names, while data
     * goes under a literal data key and holds whatever the field holds, null unless it was set.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json,COLUMN_RB,rb);
        JSONUtil.addToJSONObject(json,COLUMN_SNAPSHOT_NAME,snapshotName);
        JSONUtil.addToJSONObject(json,COLUMN_UPLOAD_TIME,uploadTime);
        JSONUtil.addToJSONObject(json,COLUMN_SAVE_TIME,saveTime);
        JSONUtil.addToJSONObject(json,COLUMN_LICENCE_ID,licenceId);
        JSONUtil.addToJSONObject(json,COLUMN_COMPANY_ID,companyId);
        JSONUtil.addToJSONObject(json,COLUMN_ATTENDANCE_ID,attendanceId);
        JSONUtil.addToJSONObject(json,"data",data);
        JSONUtil.addToJSONObject(json,COLUMN_UPLOAD_TIME,uploadTime);
        return json;
    }
}

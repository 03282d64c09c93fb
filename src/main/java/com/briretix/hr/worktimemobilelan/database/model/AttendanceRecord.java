/*
 * Holds one attendance entry both as the schema of the attendance SQL table and as a mutable
 * in-memory row. The COLUMN_ constants name each table column and are reused as the keys in
 * toJSON, so renaming a constant changes both the schema and the JSON payload. Fields are public
 * and also have setters and getters, so callers may fill a record either way. The constructors
 * copy their arguments straight into fields without any checks. Some in-memory fields have no
 * column in CREATE_TABLE.
 */
package com.briretix.hr.worktimemobilelan.database.model;

import com.briretix.hr.worktimemobilelan.utils.JSONUtil;

import org.json.JSONObject;

public class AttendanceRecord {

	public static final String TABLE_NAME = "attendance";

	/**
	 * Logid is the INTEGER PRIMARY KEY AUTOINCREMENT column, so the database assigns it on insert
	 * when no value is given for it.
	 */
	public static final String COLUMN_Log_ID = "Logid";
	public static final String COLUMN_SOURCE_ID = "source_id";
	public static final String COLUMN_SOURCE_USER = "source_user";
	public static final String COLUMN_CHECK_TIME = "CheckTime";
	public static final String COLUMN_SOURCE_TIME = "source_time";
	public static final String COLUMN_CHECK_TYPE = "CheckType";
	public static final String COLUMN_SOURCE_TYPE = "source_type";
	public static final String COLUMN_DATA_SOURCE = "data_source";
	public static final String COLUMN_GEOIP = "GEOIP";
	public static final String COLUMN_SENSOR_ID = "Sensorid";
	public static final String COLUMN_UPLOAD_TIME = "uploadTime";
	public static final String COLUMN_JSON_TIME = "jsonTime";
	public static final String COLUMN_SNAPSHOT = "snapshot";
	public static final String COLUMN_LICENCE_ID = "licenceId";
	public static final String COLUMN_COMPANY_ID = "companyId";
	public static final String COLUMN_CARD_NUM = "cardNum";
	public static final String COLUMN_MDB_PIN = "mdbPin";
	public static final String COLUMN_QR_CODE_ID = "qrCodeId";
	public static final String COLUMN_LOCATION_ID = "locationId";
	public static final String COLUMN_CREATE_MILLIS = "createMillis";

	// Create table SQL query
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ "("
			+ COLUMN_Log_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_SOURCE_ID + " INTEGER,"
			+ COLUMN_SOURCE_USER + " INTEGER,"
			+ COLUMN_CHECK_TIME + " TIMESTAMP,"
			+ COLUMN_SOURCE_TIME + " TIMESTAMP,"
			+ COLUMN_CHECK_TYPE + " INTEGER,"
			+ COLUMN_SOURCE_TYPE + " INTEGER,"
			+ COLUMN_DATA_SOURCE + " VARCHAR,"
			+ COLUMN_GEOIP + " VARCHAR,"
			+ COLUMN_SENSOR_ID + " VARCHAR,"
			+ COLUMN_UPLOAD_TIME + " BIGINT,"
			+ COLUMN_JSON_TIME + " BIGINT,"
			+ COLUMN_SNAPSHOT + " VARCHAR,"
			+ COLUMN_LICENCE_ID + " INTEGER,"
			+ COLUMN_COMPANY_ID + " INTEGER,"
			+ COLUMN_CARD_NUM + " VARCHAR,"
			+ COLUMN_MDB_PIN + " VARCHAR,"
			+ COLUMN_QR_CODE_ID + " INTEGER, "
            + COLUMN_LOCATION_ID + " INTEGER, "
            + COLUMN_CREATE_MILLIS + " INTEGER"
			+ ")";

	public int Logid;
	public int source_id;
	public int source_user;
	/**
	 * Times come in two forms: CheckTime and source_time are strings kept in TIMESTAMP columns,
	 * while uploadTime and jsonTime are longs kept in BIGINT columns.
	 */
	public String CheckTime;
	public String source_time;
	public int CheckType;
	public int source_type;
	public String data_source;
	/**
	 * Starts as an empty string rather than null, so a record built with the no-argument
	 * constructor and never given a location still has a non-null GEOIP; both argument
	 * constructors overwrite it with whatever is passed, null included.
	 */
	public String GEOIP = "";
	public String Sensorid;
	public long uploadTime;
	public long jsonTime;
	public String snapshot;
	public int licenceId;
	public String companyId;

	/**
	 * WorkType and the five fields after it (AttFlag, Checked, Exported, OpenDoorFlag, deleted)
	 * exist only in memory: CREATE_TABLE has no column for them and toJSON does not write them.
	 * Each starts at 0 or false.
	 */
	public void setWorkType(int WorkType){
		this.WorkType = WorkType;
	}
	public int WorkType = 0;

	public void setAttFlag(int AttFlag){
		this.AttFlag = AttFlag;
	}
	public int AttFlag = 0;

	public void setChecked(boolean Checked){
		this.Checked = Checked;
	}
	public boolean Checked = false;

	public void setExported(boolean Exported){
		this.Exported = Exported;
	}
	public boolean Exported = false;

	public void setOpenDoorFlag(boolean OpenDoorFlag){
		this.OpenDoorFlag = OpenDoorFlag;
	}
	public boolean OpenDoorFlag = false;

    public void setDeleted(boolean deleted){
        this.deleted = deleted;
    }
    public boolean deleted = false;

	public void setCardNum(String cardNum){
		this.cardNum = cardNum;
	}
	public String cardNum;

	public void setMdbPin(String mdbPin){
		this.mdbPin = mdbPin;
	}
	public String mdbPin;

	public void setQrCodeId(int qrCodeId){
		this.qrCodeId = qrCodeId;
	}
	/**
	 * -1 is what a record holds when no QR code id has been set; only the no-argument constructor
	 * keeps it, since both argument constructors assign qrCodeId.
	 */
	public int qrCodeId = -1;

    public void setLocationId(int locationId){
        this.locationId = locationId;
    }
    /**
     * Same -1 default as qrCodeId, kept only while no constructor argument or setter supplies a
     * location.
     */
    public int locationId = -1;

    public void setCreateMillis(long createMillis){
        this.createMillis = createMillis;
    }
	/**
	 * createMillis has its own column and is taken by both argument constructors.
	 */
	public long createMillis = 0;

	public void setLogid(int Logid){
		this.Logid = Logid;
	}
	public void setSource_id(int source_id){
		this.source_id = source_id;
	}
	public void setSource_user(int source_user){
		this.source_user = source_user;
	}
	public void setCheckTime(String CheckTime){
		this.CheckTime = CheckTime;
	}
	public void setSource_time(String source_time){
		this.source_time = source_time;
	}
	public void setCheckType(int CheckType){
		this.CheckType = CheckType;
	}
	public void setSource_type(int source_type){
		this.source_type = source_type;
	}
	public void setData_source(String data_source){
		this.data_source = data_source;
	}
	public void setGEOIP(String GEOIP){
		this.GEOIP = GEOIP;
	}
	public void setSensorid(String Sensorid){
		this.Sensorid = Sensorid;
	}
	public void setUploadTime(long uploadTime){
		this.uploadTime = uploadTime;
	}
	public void setJsonTime(long jsonTime){
		this.jsonTime = jsonTime;
	}
	public void setSnapshot(String snapshot){
		this.snapshot = snapshot;
	}
	public void setLicenceId(int licenceId){
		this.licenceId = licenceId;
	}
	public void setCompanyId(String companyId){
		this.companyId = companyId;
	}
	/**
	 * Leaves every field at its declared default: 0, false or null, with GEOIP empty and qrCodeId
	 * and locationId at -1; callers fill the rest through setters or the public fields.
	 */
	public AttendanceRecord(){

	}
	/**
	 * Full constructor: assigns all 26 fields in parameter order with no checks, so arguments
	 * swapped between two parameters of the same type raise no error.
	 */
	public AttendanceRecord(int Logid,int source_id,int source_user,String CheckTime,String source_time,int CheckType,int source_type,String data_source,String GEOIP,String Sensorid,long uploadTime,long jsonTime,String snapshot,int licenceId,String companyId,
	int WorkType,
	int AttFlag,
	boolean Checked,
	boolean Exported,
	boolean OpenDoorFlag,
    boolean deleted,
	String cardNum,
	String mdbPin,
    int qrCodeId,
    int locationId,
	long createMillis){
		this.Logid = Logid;
		this.source_id = source_id;
		this.source_user = source_user;
		this.CheckTime = CheckTime;
		this.source_time = source_time;
		this.CheckType = CheckType;
		this.source_type = source_type;
		this.data_source = data_source;
		this.GEOIP = GEOIP;
		this.Sensorid = Sensorid;
		this.uploadTime = uploadTime;
		this.jsonTime = jsonTime;
		this.snapshot = snapshot;
		this.licenceId = licenceId;
		this.companyId = companyId;
		this.WorkType = WorkType;
		this.AttFlag = AttFlag;
		this.Checked = Checked;
		this.Exported = Exported;
		this.OpenDoorFlag = OpenDoorFlag;
        this.deleted = deleted;
		this.cardNum = cardNum;
		this.mdbPin = mdbPin;
		this.qrCodeId = qrCodeId;
		this.locationId = locationId;
		this.createMillis = createMillis;
	}

	public int getLogid(){
		return Logid;
	}
	public int getSource_id(){
		return source_id;
	}
	public int getSource_user(){
		return source_user;
	}
	public String getCheckTime(){
		return CheckTime;
	}
	public String getSource_time(){
		return source_time;
	}
	public int getCheckType(){
		return CheckType;
	}
	public int getSource_type(){
		return source_type;
	}
	public String getData_source(){
		return data_source;
	}

	/**
	 * Column-only constructor: takes the 20 values that have columns in CREATE_TABLE, in the same
	 * order as the full constructor minus the six in-memory fields, which stay at 0 and false.
	 */
	public AttendanceRecord(int Logid,
							int source_id,
							int source_user,
							String CheckTime,
							String source_time,
							int CheckType,
							int source_type,
							String data_source,
							String GEOIP,
							String Sensorid,
							long uploadTime,
							long jsonTime,
							String snapshot,
							int licenceId,
							String companyId,
							String cardNum,
							String mdbPin,
							int qrCodeId,
							int locationId,
							long createMillis){
		this.Logid = Logid;
		this.source_id = source_id;
		this.source_user = source_user;
		this.CheckTime = CheckTime;
		this.source_time = source_time;
		this.CheckType = CheckType;
		this.source_type = source_type;
		this.data_source = data_source;
		this.GEOIP = GEOIP;
		this.Sensorid = Sensorid;
		this.uploadTime = uploadTime;
		this.jsonTime = jsonTime;
		this.snapshot = snapshot;
		this.licenceId = licenceId;
		this.companyId = companyId;
		this.cardNum = cardNum;
		this.mdbPin = mdbPin;
		this.qrCodeId = qrCodeId;
		this.locationId = locationId;
		this.createMillis = createMillis;
	}
	public String getGEOIP(){
		return GEOIP;
	}
	public String getSensorid(){
		return Sensorid;
	}
	public long getUploadTime(){
		return uploadTime;
	}
	public long getJsonTime(){
		return jsonTime;
	}
	public String getSnapshot(){
		return snapshot;
	}
	public int getLicenceId(){
		return licenceId;
	}
	public String getCompanyId(){
		return companyId;
	}
	public int getWorkType(){
		return WorkType;
	}
	public int getAttFlag(){
		return AttFlag;
	}
	public boolean isChecked(){
		return Checked;
	}
	public boolean isExported(){
		return Exported;
	}
	public boolean isOpenDoorFlag(){
		return OpenDoorFlag;
	}
	public boolean isDeleted(){
		return deleted;
	}

	public String getCardNum(){
		return cardNum;
	}

	public String getMdbPin(){
		return mdbPin;
	}

	public int getQrCodeId(){
		return qrCodeId;
	}


    public int getLocationId() {
        return locationId;
    }

	public long getCreateMillis(){
		return createMillis;
	}

	/**
	 * Builds a JSONObject keyed by the COLUMN_ constant names, adding each value through
	 * JSONUtil.addToJSONObject. It writes 17 of the 20 column values; source_id, source_time and
	 * createMillis are not included, and neither are the in-memory flags.
	 */
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();

		JSONUtil.addToJSONObject(json,COLUMN_SOURCE_USER,source_user);
		JSONUtil.addToJSONObject(json,COLUMN_CHECK_TIME,CheckTime);
		JSONUtil.addToJSONObject(json,COLUMN_CHECK_TYPE,CheckType);
		JSONUtil.addToJSONObject(json,COLUMN_SOURCE_TYPE,source_type);
		JSONUtil.addToJSONObject(json,COLUMN_DATA_SOURCE,data_source);
		JSONUtil.addToJSONObject(json,COLUMN_GEOIP,GEOIP);
		JSONUtil.addToJSONObject(json,COLUMN_SENSOR_ID,Sensorid);
		JSONUtil.addToJSONObject(json,COLUMN_UPLOAD_TIME,uploadTime);
		JSONUtil.addToJSONObject(json,COLUMN_JSON_TIME,jsonTime);
		JSONUtil.addToJSONObject(json,COLUMN_SNAPSHOT,snapshot);
		JSONUtil.addToJSONObject(json,COLUMN_COMPANY_ID,companyId);
		JSONUtil.addToJSONObject(json,COLUMN_LICENCE_ID,licenceId);
		// Logid goes into the JSON as well; for a record never given an id it is 0.
		JSONUtil.addToJSONObject(json,COLUMN_Log_ID,Logid);
		JSONUtil.addToJSONObject(json,COLUMN_CARD_NUM,cardNum);
		JSONUtil.addToJSONObject(json,COLUMN_MDB_PIN,mdbPin);
		JSONUtil.addToJSONObject(json,COLUMN_QR_CODE_ID,qrCodeId);
		JSONUtil.addToJSONObject(json,COLUMN_LOCATION_ID,locationId);


		return json;
	}
}

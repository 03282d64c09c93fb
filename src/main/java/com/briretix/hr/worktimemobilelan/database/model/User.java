/*
 * Represents one row of the user table: a user id, company id, name, card number, mdb id and pin,
 * an active flag and an update time. The class serves both as a plain database row described by
 * CREATE_TABLE and as a Jackson target, where the active flag is read through a custom
 * deserializer. Fields are public and also reachable through setters and getters, which copy
 * values without checks.
 */
package com.briretix.hr.worktimemobilelan.database.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.briretix.hr.worktimemobilelan.utils.jackson.NumericBooleanDeserializer;

public class User {

    public static final String TABLE_NAME = "user";

    /**
     * rb is the local autoincrement key, separate from Userid, which is a plain INTEGER column
     * with no uniqueness rule in the schema.
     */
    public static final String COLUMN_RB = "rb";
    public static final String COLUMN_USER_ID = "Userid";
    public static final String COLUMN_COMPANY_ID = "companyId";
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_CARD_NUM = "Cardnum";
    public static final String COLUMN_MDB_ID = "mdbId";
    public static final String COLUMN_MDB_PIN = "mdbPin";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_UPDATE_TIME = "updateTime";

    // Create table SQL query
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("
            + COLUMN_RB + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_USER_ID + " INTEGER,"
            + COLUMN_COMPANY_ID + " INTEGER,"
            + COLUMN_NAME + " TEXT,"
            + COLUMN_CARD_NUM + " TEXT,"
            + COLUMN_MDB_ID + " TEXT,"
            + COLUMN_MDB_PIN + " TEXT,"
            + COLUMN_ACTIVE + " BIT,"
            + COLUMN_UPDATE_TIME + " BIGINT"
            + ")";

    public int rb;
    public int Userid;
    public String companyId;
    public String Name;
    public String Cardnum;
    public String mdbId;
    public String mdbPin;

    /**
     * active is a Boolean object, so unlike the primitive fields it can be null; Jackson decodes
     * it with NumericBooleanDeserializer instead of its default boolean handling, and the
     * annotation is repeated on setActive so the setter path uses the same deserializer. It is
     * stored in a BIT column.
     */
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean active;
    public long updateTime;

    public void setRb(int rb){
        this.rb = rb;
    }
    public void setUserid(int Userid){
        this.Userid = Userid;
    }
    public void setCompanyId(String companyId){
        this.companyId = companyId;
    }
    public void setName(String Name){
        this.Name = Name;
    }
    public void setCardnum(String Cardnum){
        this.Cardnum = Cardnum;
    }
    public void setMdbId(String mdbId){
        this.mdbId = mdbId;
    }
    public void setMdbPin(String mdbPin){
        this.mdbPin = mdbPin;
    }
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setActive(Boolean active){
        this.active = active;
    }
    public void setUpdateTime(long updateTime){
        this.updateTime = updateTime;
    }
    public User(){}
    /**
     * Copies each argument into its field without conversion or checks; active may be passed as
     * null and then stays null.
     */
    public User(int rb,int Userid,String companyId,String Name,String Cardnum,String mdbId,String mdbPin,Boolean active,long updateTime){
        this.rb = rb;
        this.Userid = Userid;
        this.companyId = companyId;
        this.Name = Name;
        this.Cardnum = Cardnum;
        this.mdbId = mdbId;
        this.mdbPin = mdbPin;
        this.active = active;
        this.updateTime = updateTime;
    }

    public int getRb(){
        return rb;
    }
    public int getUserid(){
        return Userid;
    }
    public String getCompanyId(){
        return companyId;
    }
    public String getName(){
        return Name;
    }
    public String getCardnum(){
        return Cardnum;
    }
    public String getMdbId(){
        return mdbId;
    }
    public String getMdbPin(){
        return mdbPin;
    }
    public Boolean getActive(){
        return active;
    }
    public long getUpdateTime(){
        return updateTime;
    }
}

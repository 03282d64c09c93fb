/*
 * Holds one named configuration setting from the companyConfig table, a name and a text value plus
 * an update time kept as a long, together with the SQL that creates that table. Values are stored
 * as TEXT whatever they represent. Instances sort by rb through compareTo.
 */
package com.briretix.hr.worktimemobilelan.database.model;

public class CompanyConfig implements Comparable<CompanyConfig> {

    public static final String TABLE_NAME = "companyConfig";
    public static final String COLUMN_RB = "rb";
    public static final String COLUMN_UPDATE_DATE = "updateDate";
    public static final String COLUMN_CONFIG_NAME = "configName";
    public static final String COLUMN_CONFIG_VALUE = "configValue";

    // Create table SQL query
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("
            + COLUMN_RB + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_UPDATE_DATE + " BIGINT,"
            + COLUMN_CONFIG_NAME + " TEXT,"
            + COLUMN_CONFIG_VALUE + " TEXT"
            + ")";

    public int rb;
    /**
     * The schema puts no UNIQUE rule on configName, so two rows with the same name can exist and
     * differ only by rb and their other values.
     */
    public long updateDate;
    public String configName;
    public String configValue;

    public void setRb(int rb){
        this.rb = rb;
    }
    public void setUpdateDate(long updateDate){
        this.updateDate = updateDate;
    }
    public void setConfigName(String configName){
        this.configName = configName;
    }
    public void setConfigValue(String configValue){
        this.configValue = configValue;
    }
    public CompanyConfig(){}
    public CompanyConfig(int rb,long updateDate,String configName,String configValue){
        this.rb = rb;
        this.updateDate = updateDate;
        this.configName = configName;
        this.configValue = configValue;
    }

    public int getRb(){
        return rb;
    }
    public long getUpdateDate(){
        return updateDate;
    }
    public String getConfigName(){
        return configName;
    }
    public String getConfigValue(){
        return configValue;
    }

    /**
     * Sorts by rb ascending: rb 7 against rb 2 yields 5, placing 7 after 2; equal rb yields 0 even
     * when names differ.
     */
    public int compareTo(CompanyConfig u) {
        return this.rb - u.rb;
    }
}

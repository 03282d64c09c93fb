/*
 * Holds one row of the attendanceStatus table, an integer status code with a display label and
 * color, and gives that table's schema through CREATE_TABLE. Records sort by their rb key through
 * compareTo.
 */
package com.briretix.hr.worktimemobilelan.database.model;

public class AttendanceStatus implements Comparable<AttendanceStatus> {

    public static final String TABLE_NAME = "attendanceStatus";

    public static final String COLUMN_RB = "rb";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_COLOR = "color";

    // Create table SQL query
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+"("
            + COLUMN_RB + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_STATUS + " INTEGER,"
            + COLUMN_LABEL + " TEXT,"
            + COLUMN_COLOR + " TEXT"
            + ")";

    /**
     * rb is the autoincrement key; status is a separate integer code with no uniqueness rule in
     * the schema.
     */
    public int rb;
    public int status;
    public String label;
    public String color;

    public void setRb(int rb){
        this.rb = rb;
    }
    public void setStatus(int status){
        this.status = status;
    }
    public void setLabel(String label){
        this.label = label;
    }
    public void setColor(String color){
        this.color = color;
    }
    public AttendanceStatus(){}
    public AttendanceStatus(int rb,int status,String label,String color){
        this.rb = rb;
        this.status = status;
        this.label = label;
        this.color = color;
    }

    public int getRb(){
        return rb;
    }
    public int getStatus(){
        return status;
    }
    public String getLabel(){
        return label;
    }
    public String getColor(){
        return color;
    }
    /**
     * Orders by rb ascending by subtracting keys: rb 3 against rb 5 gives -2, so 3 comes first;
     * equal rb gives 0 whatever the status, label or color.
     */
    public int compareTo(AttendanceStatus u) {
        return this.rb - u.rb;
    }
}

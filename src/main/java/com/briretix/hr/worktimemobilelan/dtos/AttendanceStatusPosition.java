/*
 * Holds two public ints, statusPlace and statusValue, with no behavior.
 */
package com.briretix.hr.worktimemobilelan.dtos;

public class AttendanceStatusPosition {
    public int statusPlace;
    public int statusValue;
}

/*
 * Two check modes whose string values equal the constant names. getEnumByValue compares exactly
 * and with case, so "combined", null or any unknown text gives ACCESS_CONTROL.
 */
package com.briretix.hr.worktimemobilelan.enums;

public enum CheckType {
    ACCESS_CONTROL("ACCESS_CONTROL"),
    COMBINED("COMBINED");

    private final String value;

    CheckType(String value) {
        this.value = value;
    }

    public static CheckType getEnumByValue(String value) {
        for (CheckType dataType : CheckType.values()) {
            if (dataType.getValue().equals(value)) {
                return dataType;
            }
        }
        return ACCESS_CONTROL;
    }

    public String getValue() {
        return value;
    }

}

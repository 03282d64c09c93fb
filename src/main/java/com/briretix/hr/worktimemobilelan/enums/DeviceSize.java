/*
 * Two device sizes whose string values equal the constant names. getEnumByValue matches exactly
 * and with case, so "small", null or any unknown text gives LARGE.
 */
package com.briretix.hr.worktimemobilelan.enums;

public enum DeviceSize {
    LARGE("LARGE"),
    SMALL("SMALL");


    private final String value;

    DeviceSize(String value) {
        this.value = value;
    }

    public static DeviceSize getEnumByValue(String value) {
        for (DeviceSize dataType : DeviceSize.values()) {
            if (dataType.getValue().equals(value)) {
                return dataType;
            }
        }
        return LARGE;
    }

    public String getValue() {
        return value;
    }

}

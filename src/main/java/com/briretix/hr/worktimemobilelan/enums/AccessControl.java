/*
 * A YES/NO flag whose string values equal the constant names. getEnumByValue matches exactly and
 * with case, so "yes", null or any unknown text gives NO.
 */
package com.briretix.hr.worktimemobilelan.enums;

public enum AccessControl {
    YES("YES"),
    NO("NO");

    private final String value;

    AccessControl(String value) {
        this.value = value;
    }

    public static AccessControl getEnumByValue(String value) {
        for (AccessControl dataType : AccessControl.values()) {
            if (dataType.getValue().equals(value)) {
                return dataType;
            }
        }
        return NO;
    }

    public String getValue() {
        return value;
    }

}

/*
 * Three QR code callers whose string values equal the constant names. getEnumByValue compares
 * exactly and with case, so "covid", null or any unmatched text falls back to OTHER.
 */
package com.briretix.hr.worktimemobilelan.enums;

public enum QRCodeCaller {
    COVID("COVID"),
    ATTENDANCE("ATTENDANCE"),
    OTHER("OTHER");

    private final String value;

    QRCodeCaller(String value) {
        this.value = value;
    }

    public static QRCodeCaller getEnumByValue(String value) {
        for (QRCodeCaller dataType : QRCodeCaller.values()) {
            if (dataType.getValue().equals(value)) {
                return dataType;
            }
        }
        return OTHER;
    }

    public String getValue() {
        return value;
    }

}

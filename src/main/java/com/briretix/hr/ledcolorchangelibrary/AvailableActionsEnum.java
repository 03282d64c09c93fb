/*
 * Lists the named actions, each carrying a string equal to its own constant name, and maps such a
 * string back to its constant by a linear search over values().
 */
package com.briretix.hr.ledcolorchangelibrary;

/**
 * Enum class which contains types of different actions required to change background color of view.
 */
public enum AvailableActionsEnum {
    IDLE("IDLE"),
    ACTIVE("ACTIVE"),
    ACTION("ACTION"),
    LOCKED_ACTION("LOCKED_ACTION"),
    SUCCESS("SUCCESS"),
    ERROR("ERROR"),
    OFF("OFF"),
    ON("ON");

    private final String value;
    AvailableActionsEnum(String value){
        this.value=value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Util method for retrieving enum by value.
     * @param value String value
     * @return AvailableActionsEnum instance
     */
    public static AvailableActionsEnum getEnumByValue(String value){
        for (AvailableActionsEnum dataType : values()){
            // Matching uses equals, so it is exact and case-sensitive: "IDLE" finds IDLE, but
            // "idle" does not.
            if(dataType.getValue().equals(value)) return dataType;
        }
        // A null, unknown or differently cased string ends here, so callers get null rather than
        // an exception.
        return null;
    }
}

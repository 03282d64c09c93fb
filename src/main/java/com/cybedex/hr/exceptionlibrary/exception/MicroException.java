/*
 * Checked exception that carries an integer error code beside its message. The constants name the
 * codes, grouped by area: preferences, resources, manifest, file system, intents, layout, assets,
 * XML parsing and HTTP. The constructor stores whatever code it is given, with no check against
 * the constants.
 */
package com.cybedex.hr.exceptionlibrary.exception;

public class MicroException extends Exception{
    public static final int NO_ERROR = 0;
    public static final int PREFERENCES_KEY_NULL = 1;
    public static final int PREFERENCES_NULL = 2;
    public static final int RESOURCES_CONTEXT_NULL = 3;
    public static final int RESOURCES_NOT_FOUND = 4;
    public static final int MANIFEST_CONTEXT_NULL = 5;
    public static final int SYSTEM_FS_NAMES_NULL = 6;
    public static final int SYSTEM_FS_NOT_CREATED = 7;
    public static final int SYSTEM_FS_NOT_FILE = 8;
    public static final int SYSTEM_FS_NO_WRITE_PERM = 9;
    public static final int SYSTEM_FS_NO_READ_PERM = 10;
    public static final int SYSTEM_FS_FILE_CLOSED = 11;
    public static final int SYSTEM_FS_NOT_FILE_NOT_FOUND = 12;
    public static final int INTENT_COMMAND_NULL = 13;
    public static final int INTENT_CLS_NULL = 14;
    public static final int INTENT_CLS_COMMAND_NULL = 15;
    public static final int LAYOUT_NO_VIEW = 16;
    public static final int SYSTEM_ASSET_NO_NAME = 17;
    public static final int SYSTEM_ASSET_NOT_FOUND = 18;
    public static final int XML_PARSER_NULL = 19;
    public static final int XML_PARSER_NOT_ON_START = 20;
    public static final int HTTP_URL_NULL = 21;

    private static final long serialVersionUID = 51795938662977158L;

    /**
     * The single constructor always replaces this initial NO_ERROR value, so a caller that passes
     * 42 gets 42 back from getCurrentErrorCode.
     */
    private int currentErrorCode = NO_ERROR;

    /**
     * Contstructor metoda.
     *
     * @param 	err 		Error message.
     * @param 	errorCode 	Error code.
     */
    public MicroException(String err, int errorCode) {
        super(err);
        this.currentErrorCode = errorCode;
    }

    /**
     * Metoda dohvata error code.
     *
     * @return	int		Error code.
     */
    public int getCurrentErrorCode() {
        return this.currentErrorCode;
    }
}

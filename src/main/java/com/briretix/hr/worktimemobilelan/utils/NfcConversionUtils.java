/*
 * Converts NFC tag ids between raw bytes, decimal and hex. getDecFromBytes and reverseDecBytes
 * undo each other for ids of up to eight bytes. clearHexUid trims the padding that reverseDecBytes
 * adds once its bytes go through getHexFromBytes.
 */
package com.briretix.hr.worktimemobilelan.utils;

/**
 * Card number conversions. The decimal card number reads the tag id bytes in reverse: the first
 * byte is the lowest, as card readers that type the number do.
 */
public class NfcConversionUtils {

    /**
     * Decimal card number of a tag id, e.g. 04 A1 B2 C3 gives 0xC3B2A104 = 3283263748.
     */
    public static long getDecFromBytes(byte[] bytes) {
        long result = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            // Walking from the last byte, each step shifts one more byte in below those already
            // read; an id longer than eight bytes loses its last bytes off the top.
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * The eight bytes of a decimal card number in tag id order, lowest first, so
     * 3283263748 gives 04 A1 B2 C3 00 00 00 00.
     */
    public static byte[] reverseDecBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            // Byte i holds bits 8i to 8i+7 of the value, so bytes beyond the value's size are 0.
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /**
     * Upper case hex, two digits a byte, no separators.
     */
    public static String getHexFromBytes(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The mask stops negative bytes from printing sign-extended, so -1 gives FF.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Drops the trailing zero bytes that reverseDecBytes pads a shorter id with:
     * "04A1B2C300000000" gives "04A1B2C3".
     */
    public static String clearHexUid(String hexUid) {
        String uid = hexUid;
        // Stops at one byte, so all zeros give "00". A real trailing 00 byte of the id is removed
        // too. The loop works on characters, so an odd-length string is trimmed the same way.
        while (uid.length() > 2 && uid.endsWith("00")) {
            uid = uid.substring(0, uid.length() - 2);
        }
        return uid;
    }
}

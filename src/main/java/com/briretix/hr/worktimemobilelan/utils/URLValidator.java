/*
 * Validates the server host and the port separately, each as a plain string with no scheme or
 * path: isValidUrl accepts only a bare host and isValidPort only a bare number.
 */
package com.briretix.hr.worktimemobilelan.utils;

import java.util.regex.Pattern;

/**
 * Checks the server address entered on the configuration screen: a host name or an IPv4 address,
 * and a port.
 */
public class URLValidator {

    private static final Pattern IP_ADDRESS = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Dot-separated labels of 1 to 63 letters, digits or hyphens that neither start nor end with a
     * hyphen; a trailing dot or an underscore fails.
     */
    private static final Pattern HOST_NAME = Pattern.compile(
            "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
    private static final Pattern DIGITS_AND_DOTS = Pattern.compile("[\\d.]+");

    /**
     * An all-numeric address must be an IPv4 address; anything else a host name.
     */
    public static boolean isValidUrl(String url) {
        if (DIGITS_AND_DOTS.matcher(url).matches()) {
            // Text made only of digits and dots must be an IPv4 address, so 1.2.3 fails rather
            // than passing as a host name, and so does a name of digits only such as 123.
            return IP_ADDRESS.matcher(url).matches();
        }
        // 253 characters is the longest DNS name without a trailing dot.
        return url.length() <= 253 && HOST_NAME.matcher(url).matches();
    }

    /**
     * A number from 1 to 65535.
     */
    public static boolean isValidPort(String port) {
        // Allowing at most five digits keeps Integer.parseInt from overflowing; 0 and 70000 fail,
        // while 08080 passes as 8080.
        if (!port.matches("\\d{1,5}")) {
            return false;
        }
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535;
    }
}

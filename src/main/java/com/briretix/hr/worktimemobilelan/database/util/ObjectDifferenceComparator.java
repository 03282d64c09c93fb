/*
 * Reflection-based check used by the sync utilities to tell whether a stored row differs from an
 * incoming one. Also holds lenient parsers that return 0 instead of throwing.
 */
package com.briretix.hr.worktimemobilelan.database.util;

import java.lang.reflect.Field;
import java.util.Objects;

public class ObjectDifferenceComparator {

    /**
     * Returns true at the first field declared on o1's own class (superclass fields are not
     * checked) whose values differ by Objects.equals. It skips id, rb, TABLE_NAME and the COLUMN_
     * and CREATE_ fields. Any exception, such as o2 not being an instance of o1's class, is
     * printed and reported as no difference.
     */
    public static boolean objectDifferenceComaparator(Object o1, Object o2) {
        try {
            Field[] fields = o1.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().equals("id") || field.getName().equals("rb") ||
                        field.getName().equals("TABLE_NAME") ||
                        field.getName().startsWith("COLUMN_") ||
                        field.getName().startsWith("CREATE_")) {
                    continue;
                }
                field.setAccessible(true);
                if (!(Objects.equals(field.get(o1), field.get(o2)))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int intValueParser(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static double doubleValueParser(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static double timeDoubleValueParser(String value) {
        try {
            // Divides the parsed number by 60, so "90" gives 1.5 and "abc" gives 0.
            return Double.parseDouble(value) / 60;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static String cleanEndLineText(String textForFormat) {
        // The regex matches two backslashes, r, two backslashes, n in the text and replaces each
        // with a real CR LF; a null argument throws NullPointerException.
        String result = textForFormat.replaceAll("\\\\\\\\r\\\\\\\\n", "\r\n");
        return result;
    }


}

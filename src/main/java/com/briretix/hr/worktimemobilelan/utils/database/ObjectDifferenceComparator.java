/*
 * Compares two objects field by field through reflection, ignoring id and table metadata fields.
 * Also offers lenient parsers that return zero instead of throwing.
 */
package com.briretix.hr.worktimemobilelan.utils.database;

import java.lang.reflect.Field;
import java.util.Objects;

public class ObjectDifferenceComparator {

    public static boolean objectDifferenceComaparator(Object object1, Object object2) {
        try {
            // Only fields declared on object1's own class are checked, so inherited fields are
            // ignored; the first unequal value returns true.
            for (Field f : object1.getClass().getDeclaredFields()) {
                // Skip the id and table metadata fields
                if (f.getName().equals("id")) continue;
                if (f.getName().equals("rb")) continue;
                if (f.getName().equals("TABLE_NAME")) continue;
                if (f.getName().startsWith("COLUMN_")) continue;
                if (f.getName().startsWith("CREATE_")) continue;
                f.setAccessible(true);
                if (!Objects.equals(f.get(object1), f.get(object2))) return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    public static int intValueParser(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    public static double doubleValueParser(String str) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static double timeDoubleValueParser(String str) {
        try {
            // For example "90" yields 1.5; unparsable or null input yields 0.0.
            return Double.parseDouble(str) / 60.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    // Replaces escaped line break sequences with real CRLF line breaks
    public static String cleanEndLineText(String textForFormat) {
        return textForFormat.replaceAll("\\\\\\\\r\\\\\\\\n", "\r\n");
    }
}

/*
 * Adds or updates company configuration rows keyed by config name, and reads single values as
 * string, boolean, long, int or double. Every typed getter goes through getStringValue, which
 * falls back first to the default constants map and then to an empty string. This means a missing
 * key yields the getter's default. checkForChanges never deletes rows.
 */
package com.briretix.hr.worktimemobilelan.database.util;

import com.briretix.hr.worktimemobilelan.database.crud.CompanyConfigCRUD;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.utils.Constants;

import java.util.List;

import org.json.JSONObject;

public class CompanyConfigUtil {

    /**
     * In the returned JSON, total is the stored row count, response is the incoming size (0 for
     * null), and added and updated count the actions taken; entries with no difference are counted
     * in neither.
     */
    public static JSONObject checkForChanges(List<CompanyConfig> response) {
        long added = 0;
        long updated = 0;

        JSONObject jsonObject = new JSONObject();
        if (response != null && !response.isEmpty()) {

            for (CompanyConfig entity : response) {
                CompanyConfig old = CompanyConfigCRUD.getByConfigName(entity.getConfigName());
                if (old == null) {
                    CompanyConfigCRUD.add(entity);
                    added++;
                } else {
                    if (ObjectDifferenceComparator.objectDifferenceComaparator(old, entity)) {
                        CompanyConfigCRUD.update(entity);
                        updated++;
                    }
                }
            }
        }
        // countAll runs after the loop, so total already includes rows added here.
        CommonUtil.fillJSON(jsonObject, "total", CompanyConfigCRUD.countAll());
        CommonUtil.fillJSON(jsonObject, "response", response != null ? response.size() : 0);
        CommonUtil.fillJSON(jsonObject, "added", added);
        CommonUtil.fillJSON(jsonObject, "updated", updated);
        return jsonObject;
    }

    public static String getStringValue(String configName) {
        CompanyConfig entity = CompanyConfigCRUD.getByConfigName(configName);
        if (entity != null) {
            return entity.getConfigValue();
        } else {
            if (Constants.DEFAULT_COMPANY_CONFIGURATION.containsKey(configName)) {
                return Constants.DEFAULT_COMPANY_CONFIGURATION.get(configName);
            }
            // The empty string makes the numeric getters fall back to their defaults and
            // getBooleanValue return false.
            return "";
        }
    }

    public static boolean getBooleanValue(String configName) {
        String value = getStringValue(configName);
        // The match ignores case, so "Yes", "TRUE" and "On" give true; "0", "no", an empty string
        // or any other text gives false.
        return "1".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }


    public static long getLongValue(String configName) {
        return getLongValue(configName, 0);
    }

    /**
     * Any parse failure returns defaultValue, including "12a", " 5" (parseLong does not trim), the
     * empty fallback, or a null stored value.
     */
    public static long getLongValue(String configName, long defaultValue) {
        try {
            return Long.parseLong(getStringValue(configName));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static int getIntValue(String configName) {
        return getIntValue(configName, 0);
    }

    public static int getIntValue(String configName, int defaultValue) {
        try {
            return Integer.parseInt(getStringValue(configName));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Unlike the long and int getters, this has no default overload: any failure returns 0.
     */
    public static double getDoubleValue(String configName) {
        try {
            return Double.parseDouble(getStringValue(configName));
        } catch (Exception ex) {
            return 0;
        }
    }

}

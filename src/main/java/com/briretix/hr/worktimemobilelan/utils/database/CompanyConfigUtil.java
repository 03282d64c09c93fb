/*
 * Upserts company configuration entries by name from a response list and returns the counts as
 * JSON, then serves typed reads of those entries. A read looks up the stored value first, then
 * falls back to Constants.DEFAULT_COMPANY_CONFIGURATION, and finally to an empty string. The
 * numeric getters parse that string and return a default on any failure. Entries missing from the
 * response are never deleted here.
 */
package com.briretix.hr.worktimemobilelan.utils.database;

import com.briretix.hr.worktimemobilelan.database.crud.CompanyConfigCRUD;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.utils.Constants;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class CompanyConfigUtil {
    public static JSONObject checkForChanges(List<CompanyConfig> response) {
        long add = 0, update = 0;
        JSONObject json = new JSONObject();
        if (Objects.nonNull(response) && !response.isEmpty()) {
            for (CompanyConfig entity : response) {
                CompanyConfig old = CompanyConfigCRUD.getByConfigName(entity.getConfigName());
                if (Objects.isNull(old)) {
                    CompanyConfigCRUD.add(entity);
                    add++;
                } else {
                    if (ObjectDifferenceComparator.objectDifferenceComaparator(old, entity)) {
                        CompanyConfigCRUD.update(entity);
                        update++;
                    }
                }
            }
        }
        // total is counted after the loop, so it includes the rows added above.
        CommonUtil.fillJSON(json, "total", CompanyConfigCRUD.countAll());
        // A null response reports 0 rather than failing.
        CommonUtil.fillJSON(json, "response", Objects.nonNull(response) ? response.size() : 0);
        CommonUtil.fillJSON(json, "added", add);
        CommonUtil.fillJSON(json, "updated", update);
        return json;
    }

    public static String getStringValue(String configName) {
        CompanyConfig entity = CompanyConfigCRUD.getByConfigName(configName);
        if (Objects.nonNull(entity))
            return entity.getConfigValue();
        if (Constants.DEFAULT_COMPANY_CONFIGURATION.containsKey(configName))
            return Constants.DEFAULT_COMPANY_CONFIGURATION.get(configName);
        // The empty string makes every numeric getter fall back to its default and makes
        // getBooleanValue return false.
        return "";
    }

    public static boolean getBooleanValue(String configName) {
        String value = getStringValue(configName);
        // The match ignores case, so "YES" or "On" gives true; anything else, including "0" or "",
        // gives false.
        return "1".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    public static long getLongValue(String configName) {
        return getLongValue(configName, 0);
    }

    public static long getLongValue(String configName, long defaultValue) {
        try {
            return Long.parseLong(getStringValue(configName));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getIntValue(String configName) {
        return getIntValue(configName, 0);
    }

    public static int getIntValue(String configName, int defaultValue) {
        try {
            return Integer.parseInt(getStringValue(configName));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Unlike the int and long getters, this has no overload taking a default, so a failed parse
     * always gives 0.
     */
    public static double getDoubleValue(String configName) {
        try {
            return Double.parseDouble(getStringValue(configName));
        } catch (Exception e) {
            return 0;
        }
    }
}

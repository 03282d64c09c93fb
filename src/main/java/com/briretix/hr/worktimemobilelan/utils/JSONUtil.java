/*
 * Helpers around org.json that never throw. Each getter catches any exception, including a missing
 * key, a wrong type or a null object, and returns a default instead. addToJSONObject likewise
 * fails silently, so callers cannot tell a failed put from a successful one.
 */
package com.briretix.hr.worktimemobilelan.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * Wraps the array under the key "data"; the result is null only if put throws JSONException.
     */
    public static JSONObject toJSONObject(JSONArray data) {
        return toJSONObject(data, "data");
    }
	public static JSONObject toJSONObject(JSONArray data, String field) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject().put(field, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static void addToJSONObject(JSONObject object, String field, Object data) {
		try {
			object.put(field, data);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns null, not an empty object, when the field is missing or is not an object.
	 */
	public static JSONObject getJSONObject(JSONObject object, String field) {
		JSONObject newObject = null;
		try {
			newObject = object.getJSONObject(field);
		} catch (Exception e) {

		}
		return newObject;
	}

	/**
	 * Returns -1 when the field is absent or cannot be read as an int.
	 */
	public static int getInt(JSONObject object, String field) {
		return getInt(object, field, -1);
	}

	public static int getInt(JSONObject object, String field, int defaultValue) {
		int newInt = defaultValue;
		try {
			newInt = object.getInt(field);
		} catch (Exception e) {

		}
		return newInt;
	}

	public static String getString(JSONObject object, String field) {
		return getString(object, field, "");
	}

	public static String getString(JSONObject object, String field, String defaultValue) {
		String newString = defaultValue;
		try {
			newString = object.getString(field);
		} catch (Exception e) {

		}
		return newString;
	}

	public static boolean getBoolean(JSONObject object, String field) {
		return getBoolean (object, field, false);
	}

	public static boolean getBoolean(JSONObject object, String field, boolean defaultValue) {
		boolean newBoolean = defaultValue;
		try {
			newBoolean = object.getBoolean(field);
		} catch (Exception e) {

		}
		return newBoolean;
	}
}

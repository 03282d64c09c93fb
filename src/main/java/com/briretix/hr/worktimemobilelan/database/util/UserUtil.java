/*
 * Applies a fetched user list to the local store one user at a time and returns a JSON summary of
 * the counts per outcome. handleUser decides the outcome for each user and returns one of the
 * string constants. checkForChanges tallies these in a switch and writes the totals.
 */
package com.briretix.hr.worktimemobilelan.database.util;

import com.briretix.hr.worktimemobilelan.database.crud.UserCRUD;
import com.briretix.hr.worktimemobilelan.database.model.User;

import java.util.List;

import org.json.JSONObject;

public class UserUtil {

    /**
     * These strings are both handleUser's return values and the JSON keys, so each switch label
     * and its summary key always match.
     */
    private static final String UPDATED = "updated";
    private static final String ADDED = "added";
    private static final String DELETED = "deleted";
    private static final String NO_ACTION = "noAction";
    private static final String TOTAL = "total";
    private static final String RESPONSE = "response";

    public static JSONObject checkForChanges(List<User> response) {
        long added = 0;
        long updated = 0;
        long noAction = 0;
        long deleted = 0;

        JSONObject jsonObject = new JSONObject();

        if (response != null && !response.isEmpty()) {
            for (User user : response) {
                switch (handleUser(user)) {
                    case ADDED:
                        added++;
                        break;
                    case UPDATED:
                        updated++;
                        break;
                    case DELETED:
                        deleted++;
                        break;
                    case NO_ACTION:
                        noAction++;
                        break;
                }
            }
        }
        // Counted after the loop, so total reflects the adds and deletes just made.
        CommonUtil.fillJSON(jsonObject, TOTAL, UserCRUD.countAll());
        CommonUtil.fillJSON(jsonObject, RESPONSE, response != null ? response.size() : 0);
        CommonUtil.fillJSON(jsonObject, ADDED, added);
        CommonUtil.fillJSON(jsonObject, UPDATED, updated);
        CommonUtil.fillJSON(jsonObject, DELETED, deleted);
        CommonUtil.fillJSON(jsonObject, NO_ACTION, noAction);

        return jsonObject;
    }

    public static String handleUser(User user) {
        // The inactive check runs first, so an inactive user is deleted and counted as deleted
        // even if no row for it was stored.
        if (!user.active) {
            UserCRUD.delete(user.getUserid());
            return DELETED;
        }
        User old = UserCRUD.getByUserId(user.getUserid());
        if (old == null) {
            UserCRUD.add(user);
            return ADDED;
        }
        // The comparator skips id but compares every other declared field, so any changed field
        // causes a full update.
        if (ObjectDifferenceComparator.objectDifferenceComaparator(old, user)) {
            UserCRUD.update(user);
            return UPDATED;
        }
        return NO_ACTION;
    }


}

/*
 * Checks user synchronisation against the test server in two ways. The first test sets a stored
 * lastUpdateUser mark and starts a terminal through Terminal.start. It waits for the initial sync
 * to finish, then pushes userDataChange messages and watches the local user table follow them. Its
 * finally block pushes the server's users back so other tests see them unchanged. The second test
 * calls UserUtil.checkForChanges directly on a local table and checks both the counts it returns
 * and the rows it leaves.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Application;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.crud.UserCRUD;
import com.briretix.hr.worktimemobilelan.database.model.User;
import com.briretix.hr.worktimemobilelan.database.util.UserUtil;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserSyncTest {

    private static final String DEVICE = "DEV-A2";

    @Test
    public void usersChangedSinceTheLastSyncAreStoredAndPushedChangesApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the last sync came between user 11's and user 12's last change on the server
        PreferencesUtil.putLongPreference(app, "lastUpdateUser", 1704100000000L);
        // Both records are read before the terminal starts, so the finally block can push them
        // back exactly as the server had them.
        JSONObject marko = serverUser(12);
        JSONObject ivana = serverUser(13);
        ActivityController<MainActivity> controller = Terminal.start(DEVICE);
        try {
            // The initial sync is done once lastUpdateUser has been moved to tempUpdateUserMillis;
            // without this wait the checks below would race the sync.
            TestSupport.waitFor(() -> PreferencesUtil.getLongPreference(app, "lastUpdateUser", 0)
                    == PreferencesUtil.getLongPreference(app, "tempUpdateUserMillis", 0));
            assertEquals("Marko Kovac", UserCRUD.getByUserId(12).Name);
            assertNull(UserCRUD.getByUserId(11));
            assertNull(UserCRUD.getByUserId(13));

            Terminal.push(DEVICE, "userDataChange", new JSONObject().put("Userid", 13).put("active", 1));
            TestSupport.waitFor(() -> UserCRUD.getByUserId(13) != null);

            long pushedTime = Terminal.push(DEVICE, "userDataChange", new JSONObject().put("Userid", 12).put("Name", "Marko K."))
                    .getJSONObject("data").getLong("updateTime");
            TestSupport.waitFor(() -> "Marko K.".equals(UserCRUD.getByUserId(12).Name));
            // A push moves the sync mark to the updateTime the server returned for it, read here
            // from data.updateTime.
            assertEquals(pushedTime, PreferencesUtil.getLongPreference(app, "lastUpdateUser", 0));

            // Pushing Ivana's record as it was before the test removes user 13 from the local
            // table again.
            Terminal.push(DEVICE, "userDataChange", ivana);
            TestSupport.waitFor(() -> UserCRUD.getByUserId(13) == null);
        } finally {
            // the server's users as they were, for the other tests
            Terminal.push(DEVICE, "userDataChange", ivana);
            Terminal.push(DEVICE, "userDataChange", marko);
            TestSupport.end(controller);
        }
    }

    @Test
    public void mergeAddsNewUpdatesChangedDeletesInactiveAndKeepsTheRest() {
        // No activity runs in this test, so the database helper is set up by hand before UserCRUD
        // is used.
        DatabaseHelperUtil.setDataBaseHelper(RuntimeEnvironment.getApplication());
        UserCRUD.add(user(11, "Ana", true));
        UserCRUD.add(user(12, "Marko", true));
        UserCRUD.add(user(14, "Leaving", true));
        UserCRUD.add(user(17, "Not in the list", true));
        // Rows are read back so the list passes stored objects; renamed differs from its row only
        // by the name.
        User unchanged = UserCRUD.getByUserId(11);
        User renamed = UserCRUD.getByUserId(12);
        renamed.Name = "Marko K.";

        JSONObject counts = UserUtil.checkForChanges(Arrays.asList(unchanged, renamed, user(15, "New", true),
                user(14, "Leaving", false), user(16, "Never stored", false)));

        // Traced: total 4 matches the four stored rows and response 5 the list size. User 15 is
        // added, 12 is updated and 11 needs nothing. Inactive 14 and 16 both count as deleted,
        // though 16 was never stored.
        assertEquals("{\"total\":4,\"response\":5,\"added\":1,\"updated\":1,\"deleted\":2,\"noAction\":1}", counts.toString());
        assertEquals("Marko K.", UserCRUD.getByUserId(12).Name);
        assertNotNull(UserCRUD.getByUserId(15));
        assertNull(UserCRUD.getByUserId(14));
        assertNotNull(UserCRUD.getByUserId(17));
    }

    private static User user(int id, String name, boolean active) {
        // Card, id number and PIN are built from the id, so each user's values differ.
        return new User(0, id, "101", name, "card" + id, "id" + id, "pin" + id, active, 1704067200000L);
    }

    private static JSONObject serverUser(int id) throws Exception {
        TestSupport.server();
        JSONArray users = TestSupport.call("GET", "/control/state", null).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("Userid") == id) {
                return users.getJSONObject(i);
            }
        }
        // Fails the test when the server's state holds no user with that id.
        throw new AssertionError("no user " + id);
    }
}

/*
 * Exercises the check-in rules under Robolectric by feeding card, ID-PIN and QR input to
 * MainActivity and its entry fragment. The four cases are: input refused before it is sent, a
 * server rejection that outranks a matching local user, matching against users stored on the
 * device when the server is unreachable, and two checks sent before either is answered. Each test
 * obtains the activity, its entry fragment and the stored attendance records through CheckInTest.
 * Outcomes are read from the success and error labels, from CheckInTest.result and from the
 * records kept.
 */
package com.briretix.hr.worktimemobilelan;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.crud.UserCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.User;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntry;
import com.briretix.hr.worktimemobilelan.utils.ManageCardUIDUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.briretix.hr.worktimemobilelan.CheckInTest.endBlink;
import static com.briretix.hr.worktimemobilelan.CheckInTest.records;
import static com.briretix.hr.worktimemobilelan.CheckInTest.result;
import static com.briretix.hr.worktimemobilelan.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the check-in rests on: ManageCardUIDUtil's validation, the 505 rejection, the local fallback. */
@RunWith(RobolectricTestRunner.class)
public class CheckRulesTest {

    @After
    public void stop() {
        // Runs after every test, passed or failed, so the activity one test started never carries
        // into the next.
        CheckInTest.end();
    }

    /** A user the server does not know, stored as the user sync stores them. */
    static void localUser(int id, String card, String mdbId, String pin, boolean active) {
        // The first argument is always 0 and the third always "101", so these users differ only by
        // id, card, mdbId, PIN and active flag; the name "Local " + id is what the success label
        // shows, e.g. "Local 901".
        UserCRUD.add(new User(0, id, "101", "Local " + id, card, mdbId, pin, active, 0L));
    }

    @Test
    public void invalidCheckDataIsRefusedWithItsMessage() throws Exception {
        MainActivity activity = CheckInTest.start();
        // Each row is status, JSON check data and expected toast: status -3 is refused whatever
        // the card, an empty object has neither card nor PIN, an empty cardNum is invalid, a PIN
        // without a dash or an empty mdbPin next to a card asks for the ID-PIN form, and a
        // negative qrCodeId is an invalid user ID.
        String[][] cases = {
                {"-3", "{\"cardNum\":\"3735928559\"}", "The status is not valid."},
                {"0", "{}", "No card or PIN was entered."},
                {"0", "{\"cardNum\":\"\"}", "The card number is not valid."},
                {"0", "{\"mdbPin\":\"5021234\"}", "Enter the ID and PIN as ID-PIN."},
                {"0", "{\"cardNum\":\"3735928559\",\"mdbPin\":\"\"}", "Enter the ID and PIN as ID-PIN."},
                {"0", "{\"qrCodeId\":-1}", "The user ID is not valid."}};
        for (String[] c : cases) {
            // Resetting first means the latest toast can only come from this case's call.
            ShadowToast.reset();
            // Calls the check directly with the entry fragment, skipping NFC and PIN input.
            ManageCardUIDUtil.manageUserCheck(CheckInTest.entry(activity), Integer.parseInt(c[0]), 0, new JSONObject(c[1]));
            // Runs what the check posted to the main looper, so its toast has been shown before it
            // is read.
            ShadowLooper.idleMainLooper();
            // The JSON input is the assertion message, so a failure names the case that broke.
            assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused inputs may leave an attendance record behind.
        assertEquals(0, records().size());
    }

    @Test
    public void rejectionWith505WinsOverALocalUser() throws Exception {
        MainActivity activity = CheckInTest.start();
        // The local user is active and holds the very card read below, so a local match was
        // available; the server's rejection of that card must still decide the outcome.
        localUser(901, "7000000001", "901", "9999", true);
        activity.findViewById(R.id.ll_status_1).performLongClick();
        activity.nfcLogic("7000000001");

        // Failure, the server's "User not found" rather than the local path's "Card not found.",
        // and no record kept.
        assertFalse(result(activity));
        assertEquals("User not found", text(activity, R.id.tv_status_check_error_user));
        assertEquals(0, records().size());
    }

    @Test
    public void withoutServerActiveLocalUsersAreFoundByCardIdPinAndQrId() throws Exception {
        MainActivity activity = CheckInTest.start();
        FragmentUserEntry entry = (FragmentUserEntry) CheckInTest.entry(activity);
        localUser(901, "7000000001", "901", "9999", true);
        // User 902 has data of the same shape as 901 but is inactive, so the notFound checks show
        // that an inactive user is never matched.
        localUser(902, "7000000002", "902", "8888", false);
        // From here on every check must be answered from the users stored on the device.
        CheckInTest.serverGone();
        activity.findViewById(R.id.ll_status_1).performLongClick();

        // The card is given with two leading zeros and still matches the stored 7000000001; the
        // same user is also found by ID-PIN and by the id in a QR payload.
        Runnable[] found = {
                () -> activity.nfcLogic("007000000001"),
                () -> entry.onPinEntered("901-9999"),
                () -> entry.qrCodeAttendance("{\"id\":901}")};
        for (Runnable check : found) {
            check.run();
            assertTrue(result(activity));
            assertEquals("Local 901", text(activity, R.id.tv_status_check_successful_user));
            // Each check's indication is ended before the next runs, so the labels read next
            // belong to that check.
            endBlink();
        }
        // The first, second and fourth checks fail because 902 is inactive; "901-999" fails
        // because its PIN has one digit fewer than 9999.
        Runnable[] notFound = {
                () -> activity.nfcLogic("7000000002"),
                () -> entry.onPinEntered("902-8888"),
                () -> entry.onPinEntered("901-999"),
                () -> entry.qrCodeAttendance("{\"id\":902}")};
        for (Runnable check : notFound) {
            check.run();
            assertFalse(result(activity));
            assertEquals("Card not found.", text(activity, R.id.tv_status_check_error_user));
            endBlink();
        }

        // Only the three accepted checks are kept, all for user 901 and all with uploadTime still
        // 0.
        assertEquals(3, records().size());
        for (AttendanceRecord kept : records()) {
            assertEquals(901, kept.source_user);
            assertEquals(0, kept.uploadTime);
        }
        // Records keep each check's input in order: the card without its leading zeros, the raw
        // ID-PIN string, then the QR id.
        assertEquals("7000000001", records().get(0).cardNum);
        assertEquals("901-9999", records().get(1).mdbPin);
        assertEquals(901, records().get(2).qrCodeId);
    }

    @Test
    public void overlappingChecksEachSettleTheirOwnRecord() throws Exception {
        MainActivity activity = CheckInTest.start();
        // the first is rejected (505), the second accepted; both are sent before either answer
        ManageCardUIDUtil.manageUserCheck(CheckInTest.entry(activity), 0, 0, new JSONObject().put("cardNum", "7000000001"));
        ManageCardUIDUtil.manageUserCheck(CheckInTest.entry(activity), 0, 0, new JSONObject().put("cardNum", String.valueOf(CheckInTest.ANA)));
        // Polls until exactly one record remains and it carries an upload time: the rejected
        // check's record must be gone, and the accepted answer must settle its own record rather
        // than the other one.
        TestSupport.waitFor(() -> records().size() == 1 && records().get(0).uploadTime > 0);
        assertEquals(String.valueOf(CheckInTest.ANA), records().get(0).cardNum);
    }
}

/*
 * Robolectric tests that drive the main activity into its configuration screen by each admin
 * route: scanning an admin card at the admin panel, long pressing settings and tapping status
 * buttons (LARGE layout), and entering a PIN on the keyboard (SMALL layout). Each test calls
 * open(), which sets the controller and activity fields the helpers read, and end() tears the
 * activity down after every test. Wrong input must leave the entry screen in place and show the
 * matching error.
 */
package com.briretix.hr.worktimemobilelan;

import android.view.View;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.fragment.FragmentConfiguration;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntry;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntrySmall;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.briretix.hr.worktimemobilelan.EntryScreenTest.scanCard;
import static com.briretix.hr.worktimemobilelan.EntryScreenTest.start;
import static com.briretix.hr.worktimemobilelan.TestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Admin access to the configuration screen: admin cards, the status pass phrase, the security PIN. */
@RunWith(RobolectricTestRunner.class)
public class AdminAccessTest {

    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * Must run first in each test, because every helper below reads a, which stays null until
     * then.
     */
    private void open(String size) throws Exception {
        controller = start(size);
        a = controller.get();
    }

    @After
    public void end() {
        // Tears down the activity that the test started through open().
        TestSupport.end(controller);
    }

    /**
     * Message panels are told apart by their tag, which holds the message text.
     */
    private View message(String tag) {
        return a.findViewById(R.id.rl_message_container).findViewWithTag(tag);
    }

    private void waitForConfiguration() {
        TestSupport.waitFor(() -> screen(a) instanceof FragmentConfiguration);
    }

    private void openAdminPanel() {
        a.findViewById(R.id.iv_settings).performClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.popup_nfc_admin_panel).isShown());
    }

    /** Long press on settings, the status buttons of these slots, long press again (LARGE). */
    private void statusSequence(int... slots) {
        a.findViewById(R.id.iv_settings).performLongClick();
        assertTrue(message("Enter the security code").isShown());
        for (int slot : slots) {
            // Slot views are looked up by resource name, so slot 3 resolves the id ll_status_3.
            a.findViewById(a.getResources().getIdentifier("ll_status_" + slot, "id", a.getPackageName())).performClick();
        }
        a.findViewById(R.id.iv_settings).performLongClick();
        TestSupport.waitFor(() -> true);
    }

    /** Long press on settings, then the PIN on the keyboard in security mode (SMALL). */
    private void securityPin(String pin) {
        a.findViewById(R.id.iv_settings).performLongClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.et_key).isShown());
        assertEquals("Enter the security PIN", EntryScreenTest.text(a, R.id.popup_keyboard, R.id.lbl_enter_value));
        // A trailing '|' stands for the OK key, so "1357" clicks 1, 3, 5, 7 and then OK.
        for (char key : (pin + "|").toCharArray()) {
            a.findViewById(R.id.gl_keyboard).findViewWithTag(key == '|' ? "OK" : String.valueOf(key)).performClick();
        }
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void adminCardOfTheCompanyOpensTheConfiguration() throws Exception {
        open("LARGE");
        // a stale stored card: the settings click fetches the company's admin cards again
        DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase().execSQL(
                "UPDATE companyConfig SET configValue = ? WHERE configName = ?", new Object[]{"999", "adminCard1"});
        openAdminPanel();
        scanCard("4011112222");
        waitForConfiguration();
    }

    @Test
    public void onlyAnAdminCardPassesTheAdminPanel() throws Exception {
        open("LARGE");
        openAdminPanel();
        scanCard("3735928559");
        // A card that is not an admin card leaves the panel open and the entry screen in place, so
        // a second scan is still accepted.
        assertEquals("Skenirana kartica nije administratorska kartica!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.popup_nfc_admin_panel).isShown());
        assertTrue(screen(a) instanceof FragmentUserEntry);
        // the static card of the raw config, read as the reader types it (leading zeros)
        scanCard("002222222222");
        waitForConfiguration();
    }

    @Test
    public void statusPassPhraseOpensTheConfiguration() throws Exception {
        open("LARGE");
        // slots 2 to 5 hold the statuses 1 to 4: the pass phrase 1234
        statusSequence(2, 3, 4, 5);
        waitForConfiguration();
    }

    @Test
    public void wrongStatusSequenceShowsThePinError() throws Exception {
        open("LARGE");
        // slots 1 to 4 hold the statuses 0 to 3: the sequence is of status codes, not slots
        statusSequence(1, 2, 3, 4);
        assertTrue(message("Wrong security code").isShown());
        assertTrue(screen(a) instanceof FragmentUserEntry);
        // The error message stays for about two seconds; idling 2100 ms on the looper's clock lets
        // it time out back to the status prompt.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(message("Choose a status").isShown());
    }

    @Test
    public void securityPinOpensTheConfiguration() throws Exception {
        open("SMALL");
        // 1357 is the PIN accepted for the company that open() starts; a PIN valid for another
        // company is refused in the next test.
        securityPin("1357");
        waitForConfiguration();
    }

    @Test
    public void wrongSecurityPinIsRefused() throws Exception {
        open("SMALL");
        // company 101's PIN
        securityPin("2468");
        // The refusal is only a toast; the small entry screen stays.
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(a) instanceof FragmentUserEntrySmall);
    }
}

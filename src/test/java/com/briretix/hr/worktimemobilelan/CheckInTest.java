/*
 * Robolectric tests of the entry screen's check-in flow. A status is chosen, by a short press with
 * a six-second countdown or a long press that locks it. A card then arrives as an NFC intent, a
 * reader broadcast or USB reader keystrokes, or an ID-PIN or QR code is entered instead, and the
 * test waits for the success or error panel. A static controller holds the running activity so the
 * static helpers can reach it; start() sets it and end(), run after each test, clears it. Results
 * are checked against local records, the test server's state, the LED colour, played sounds and
 * button backgrounds.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import com.briretix.hr.ledcolorchangelibrary.AvailableActionsEnum;
import com.briretix.hr.ledcolorchangelibrary.LedColorChange;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.activity.QRCodeScannerActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.UserCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;
import com.briretix.hr.worktimemobilelan.fragment.BaseFragmentUserEntry;
import com.briretix.hr.worktimemobilelan.utils.DrawableFormatUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.SoundManager;
import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.briretix.hr.worktimemobilelan.TestSupport.click;
import static com.briretix.hr.worktimemobilelan.TestSupport.screen;
import static com.briretix.hr.worktimemobilelan.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 to J15: status choice and the check-in by card (three sources, each outcome), ID-PIN, QR code, location. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /**
     * The number is below 2^32, so tapTag's four id bytes carry it whole; typeOnUsbReader types
     * the same number digit by digit.
     */
    static final long ANA = 3735928559L;

    /**
     * Static so the static helpers reach the activity without a parameter; only one activity runs
     * at a time.
     */
    static ActivityController<MainActivity> controller;

    /** Saves the configuration, waits for the licence's refusal, starts behind it and waits for the entry screen. */
    static MainActivity start(String companyId, String key, String deviceId, String size) throws Exception {
        controller = TestSupport.startBehindLicence(companyId, key, deviceId, size);
        // Clears the toasts raised while starting, such as the licence's refusal, so each test's
        // toast assertions see only its own.
        ShadowToast.reset();
        return controller.get();
    }

    static MainActivity start() throws Exception {
        return start("101", "alpha-key-101", "DEV-A1", "LARGE");
    }

    @After
    public void stop() {
        end();
    }

    static void end() {
        // Null when start never ran or the activity has already ended, so calling end twice does
        // nothing the second time.
        if (controller != null) {
            TestSupport.end(controller);
            controller = null;
        }
    }

    static BaseFragmentUserEntry entry(MainActivity activity) {
        // The cast throws ClassCastException if the current screen is not an entry fragment, which
        // fails the test at that point.
        return (BaseFragmentUserEntry) screen(activity);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** A tag as the NFC adapter hands it over: its id holds the card number's bytes, lowest first. */
    static void tapTag(long card) {
        // Low byte first, and only the low 32 bits: card 258 gives the id bytes 2, 1, 0, 0.
        byte[] id = {(byte) card, (byte) (card >> 8), (byte) (card >> 16), (byte) (card >> 24)};
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        // Delivered as a new intent to the running activity, the way the system hands a discovered
        // tag to a foreground activity.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /** Waits for the success or the error panel; returns whether it was the success panel. */
    static boolean result(MainActivity activity) {
        TestSupport.waitFor(() -> shown(activity, R.id.tv_status_check_successful_user) || shown(activity, R.id.tv_status_check_error_user));
        // Checked after the wait, so false means the error panel is the one showing.
        return shown(activity, R.id.tv_status_check_successful_user);
    }

    /** Lets the result's blink run out on the looper's clock. */
    static void endBlink() {
        // Advances the looper's clock rather than the wall clock, so the blink's delayed steps run
        // at once.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);
    }

    static List<AttendanceRecord> records() {
        return AttendanceRecordCRUD.getList("");
    }

    /** The server's copy of a local record (same device, Logid and check time), or null. */
    static JSONObject onServer(AttendanceRecord local) throws Exception {
        JSONArray attendance = TestSupport.call("GET", "/control/state", null).getJSONArray("attendance");
        for (int i = 0; i < attendance.length(); i++) {
            JSONObject entry = attendance.getJSONObject(i);
            JSONObject record = entry.getJSONObject("record");
            // Device, Logid and check time must all match, so a record from another device with
            // the same Logid is not taken.
            if (entry.getString("deviceId").equals(local.Sensorid) && record.getInt("Logid") == local.Logid
                    && record.getString("CheckTime").equals(local.CheckTime)) {
                return record;
            }
        }
        return null;
    }

    /** The server stops answering: checks go to a port where nothing listens. */
    static void serverGone() throws Exception {
        // Nothing listens on a free port, so every request sent there is refused.
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "serverUrl", "127.0.0.1:" + TestSupport.freePort());
    }

    /** Whether the message panel tagged with this text shows. */
    static boolean panel(Activity activity, String tag) {
        // Searches the whole window, so a panel is found wherever it sits; a missing tag throws
        // NullPointerException.
        return activity.getWindow().getDecorView().findViewWithTag(tag).isShown();
    }

    static SoundPool sounds() {
        // Reads the private soundPool field of the shared SoundManager so its shadow can report
        // which sounds played.
        return ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
    }

    static int background(View view) {
        // The resource id the background was inflated from, which tells the success and error
        // gradients apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void statusIsPickedCountedDownLockedAndCancelled() throws Exception {
        MainActivity activity = start();
        tapTag(ANA);
        // Lets the tag's handling run; without a chosen status the check is refused with a toast.
        ShadowLooper.idleMainLooper();
        assertEquals("Choose a status first.", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.ll_status_1);
        assertEquals("Chosen status: ARRIVAL", text(activity, R.id.tv_status_choosed));
        // The countdown starts at six seconds and drops by one for each second of looper time.
        assertEquals("Cancel (6 s)", text(activity, R.id.tv_timeout_left));
        assertEquals(AvailableActionsEnum.ACTION, LedColorChange.getActiveLedColor());
        assertTrue(panel(activity, "Scan your card"));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("Cancel (5 s)", text(activity, R.id.tv_timeout_left));
        // 6.5 s in total, past the six-second countdown, so the choice is cleared.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        assertTrue(panel(activity, "Choose a status"));
        assertFalse(shown(activity, R.id.tv_status_choosed));
        assertEquals(AvailableActionsEnum.ACTIVE, LedColorChange.getActiveLedColor());

        // A long press locks the status: no countdown, and it stays chosen after a check
        activity.findViewById(R.id.ll_status_2).performLongClick();
        // Twenty seconds pass and the locked choice is still in place.
        ShadowLooper.idleMainLooper(20000, TimeUnit.MILLISECONDS);
        assertEquals("Chosen status: DEPARTURE", text(activity, R.id.tv_status_choosed));
        assertEquals("Cancel", text(activity, R.id.tv_timeout_left));
        assertEquals(AvailableActionsEnum.LOCKED_ACTION, LedColorChange.getActiveLedColor());
        tapTag(ANA);
        assertTrue(result(activity));
        // Slot 2, DEPARTURE, is sent as CheckType 1; ARRIVAL in slot 1 is sent as 0.
        assertEquals(1, onServer(records().get(0)).getInt("CheckType"));
        endBlink();
        assertEquals("Chosen status: DEPARTURE", text(activity, R.id.tv_status_choosed));
        assertEquals(AvailableActionsEnum.LOCKED_ACTION, LedColorChange.getActiveLedColor());

        // The countdown label also works as the cancel button.
        click(activity, R.id.tv_timeout_left);
        assertTrue(panel(activity, "Choose a status"));
        assertFalse(shown(activity, R.id.tv_status_choosed));
        assertEquals(AvailableActionsEnum.ACTIVE, LedColorChange.getActiveLedColor());
    }

    @Test
    public void tagAcceptedByTheServerShowsTheNameAndMarksTheRecordUploaded() throws Exception {
        MainActivity activity = start();
        // Clears the sounds played so far, so the assertion below sees only this check's sound.
        shadowOf(sounds()).clearPlayed();
        click(activity, R.id.ll_status_1);
        tapTag(ANA);

        assertTrue(result(activity));
        assertEquals("Ana Horvat", text(activity, R.id.tv_status_check_successful_user));
        assertEquals(AvailableActionsEnum.SUCCESS, LedColorChange.getActiveLedColor());
        assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.binsuccessshort));
        AttendanceRecord record = records().get(0);
        // A nonzero uploadTime marks the record as accepted by the server.
        assertTrue(record.uploadTime > 0);
        JSONObject sent = onServer(record);
        assertEquals(String.valueOf(ANA), sent.getString("cardNum"));
        assertEquals(0, sent.getInt("CheckType"));
        // 700 ms into the blink, the chosen status button shows the success gradient.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.drw_button_gradient_success, background(activity.findViewById(R.id.ll_status_1)));
        endBlink();
        assertTrue(panel(activity, "Choose a status"));
        assertEquals(AvailableActionsEnum.ACTIVE, LedColorChange.getActiveLedColor());
    }

    @Test
    public void readerBroadcastRejectedWith505ShowsTheErrorAndDeletesTheRecord() throws Exception {
        MainActivity activity = start();
        shadowOf(sounds()).clearPlayed();
        click(activity, R.id.ll_status_1);
        // the Q5 reader's broadcast; Ivana Babic is inactive on the server
        activity.sendBroadcast(new Intent("com.briretix.com.perform.nfcscan")
                .putExtra("nfcScannerCardData", "{\"nfcScannerCardNumber\":\"2882400018\"}"));

        // The server refuses the inactive user, so the check fails even though the card was read.
        assertFalse(result(activity));
        assertEquals("User not active", text(activity, R.id.tv_status_check_error_user));
        assertEquals(AvailableActionsEnum.ERROR, LedColorChange.getActiveLedColor());
        assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.nfcerror));
        // A refused check leaves no local record.
        assertEquals(0, records().size());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.drw_button_gradient_error, background(activity.findViewById(R.id.ll_status_1)));
    }

    @Test
    public void usbReaderWithoutServerChecksInALocalUserAndKeepsTheRecord() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.ll_status_1);
        // The user sync may have stored Ana already: the accepted check alone must store her
        UserCRUD.delete(11);
        tapTag(ANA);
        assertTrue(result(activity));
        endBlink();

        // From here on every request fails, so the next check can only be resolved from the local
        // user table.
        serverGone();
        click(activity, R.id.ll_status_2);
        // the USB reader types the card number into its field, then stops
        typeOnUsbReader(activity, 0);

        assertTrue(result(activity));
        assertEquals("Ana Horvat", text(activity, R.id.tv_status_check_successful_user));
        assertEquals(AvailableActionsEnum.SUCCESS, LedColorChange.getActiveLedColor());
        // Index 1 is the offline check; the first check's record is still stored ahead of it.
        AttendanceRecord kept = records().get(1);
        assertEquals(String.valueOf(ANA), kept.cardNum);
        // source_user is the local user that the card matched.
        assertEquals(11, kept.source_user);
        // 0 marks the record as not uploaded.
        assertEquals(0, kept.uploadTime);
        // The reader's field is cleared once the number has been read, ready for the next card.
        assertEquals("", text(activity, R.id.tv_usb_nfc_reader));
    }

    @Test
    public void slowUsbReaderIsReadByTheNextTimer() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.ll_status_1);
        // a digit every 90 ms: the first 700 ms timer ends before the number stops changing
        typeOnUsbReader(activity, 90);

        assertTrue(result(activity));
        // The number is read whole, not as the prefix that was there when the first timer ran.
        assertEquals(String.valueOf(ANA), records().get(0).cardNum);
    }

    /** Types ANA's card number into the USB reader's field, gapMs apart (0: all at once), then lets it settle. */
    private static void typeOnUsbReader(MainActivity activity, long gapMs) {
        View field = activity.findViewById(R.id.tv_usb_nfc_reader);
        for (char digit : String.valueOf(ANA).toCharArray()) {
            // Digit keycodes are consecutive from KEYCODE_0, so '7' maps to KEYCODE_7.
            int code = KeyEvent.KEYCODE_0 + digit - '0';
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // With a gap of 0, all digits arrive within one looper instant.
            if (gapMs > 0) {
                ShadowLooper.idleMainLooper(gapMs, TimeUnit.MILLISECONDS);
            }
        }
        // The callers then wait on the result panel, so this pause need not cover the reader's
        // whole timer.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void qrCheckAfterALockedStatusWasCanceledGoesWithoutIt() throws Exception {
        // Registers a camera so the scanner activity can open one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity activity = start();
        activity.findViewById(R.id.ll_status_2).performLongClick();
        // Cancelling clears even a locked status before the scan.
        click(activity, R.id.tv_timeout_left);
        QrCodeCheckTest.scan(activity, R.id.ll_qr_code, "{\"id\":12}");

        assertTrue(result(activity));
        // Integer.MIN_VALUE is the CheckType stored when no status was chosen.
        assertEquals(Integer.MIN_VALUE, records().get(0).CheckType);
    }

    @Test
    public void tagWithoutServerAndWithoutLocalUserShowsTheErrorAndDeletesTheRecord() throws Exception {
        MainActivity activity = start();
        // With the user deleted and the server unreachable, nothing can resolve the card.
        UserCRUD.delete(11);
        serverGone();
        click(activity, R.id.ll_status_1);
        tapTag(ANA);

        assertFalse(result(activity));
        assertEquals("Card not found.", text(activity, R.id.tv_status_check_error_user));
        assertEquals(AvailableActionsEnum.ERROR, LedColorChange.getActiveLedColor());
        // The failed check's record is removed again.
        assertEquals(0, records().size());
    }

    @Test
    public void idPinOnTheKeyboardChecksIn() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.ll_status_1);
        click(activity, R.id.ll_pin_keyboard);
        View keyboard = activity.findViewById(R.id.popup_keyboard);
        assertTrue(keyboard.isShown());
        // ID 502, OK, PIN 4321, OK: the two entries reach the server joined as "502-4321".
        for (String key : new String[]{"5", "0", "2", "OK", "4", "3", "2", "1", "OK"}) {
            keyboard.findViewWithTag(key).performClick();
        }

        assertTrue(result(activity));
        // The keyboard popup closes once the second OK submits the entry.
        assertFalse(keyboard.isShown());
        assertEquals("Marko Kovac", text(activity, R.id.tv_status_check_successful_user));
        assertEquals("502-4321", onServer(records().get(0)).getString("mdbPin"));
    }

    @Test
    public void qrCodeFromTheScannerChecksIn() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity activity = start();
        click(activity, R.id.ll_status_1);
        click(activity, R.id.ll_qr_code);
        // The LED is switched off while the scanner has the screen.
        assertEquals(AvailableActionsEnum.OFF, LedColorChange.getActiveLedColor());

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 7777 is the request code under which the main activity expects the scanner's result.
        assertEquals(7777, request.requestCode);
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, request.intent).setup().get();
        // The decoder is reached through its private field, bypassing the camera preview.
        CodeScanner codeScanner = ReflectionHelpers.getField(scanner, "mCodeScanner");
        // decode feeds a result as if the camera had read it; the scanner then finishes with the
        // payload as its result.
        assertTrue(codeScanner.decode(new Result("{\"id\":12}", null, null, BarcodeFormat.QR_CODE)));
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result back to the main activity, as the system would after the
        // scanner finishes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertTrue(result(activity));
        assertEquals("Marko Kovac", text(activity, R.id.tv_status_check_successful_user));
        assertEquals(12, onServer(records().get(0)).getInt("qrCodeId"));
    }

    @Test
    public void chosenLocationGoesWithTheCheck() throws Exception {
        MainActivity activity = start();
        Spinner locations = activity.findViewById(R.id.spi_location);
        assertTrue(locations.isShown());
        assertEquals(2, locations.getCount());
        // Selecting position 1 sends locationId 2.
        locations.setSelection(1);
        // Lets the selection listener run before the status is chosen.
        ShadowLooper.idleMainLooper();
        click(activity, R.id.ll_status_1);
        tapTag(ANA);

        assertTrue(result(activity));
        assertEquals(2, onServer(records().get(0)).getInt("locationId"));
    }

    @Test
    public void statusButtonsKeepTheirOwnColoursAndShortHexColoursAreRead() {
        Context activity = RuntimeEnvironment.getApplication();
        View first = new View(activity), second = new View(activity);
        DrawableFormatUtil.formatDrawableForStatusButton(activity, first, Color.RED, R.drawable.drw_button_gradient);
        // Formatting a second button from the same resource must not recolour the first, which
        // would happen if both shared one drawable state.
        DrawableFormatUtil.formatDrawableForStatusButton(activity, second, Color.BLUE, R.drawable.drw_button_gradient);
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) first.getBackground()).findDrawableByLayerId(R.id.layer_item);
        assertEquals(Color.RED, shape.getColor().getDefaultColor());

        // "f00" is a three-digit hex colour with each digit doubled, giving ff0000, which is
        // Color.RED.
        BaseFragmentUserEntry.STATUSES_HMAP.put(99, new AttendanceStatus(0, 99, "short", "f00"));
        assertEquals(Color.RED, DrawableFormatUtil.getBackgroundColorForButton(activity, 99));
        // The map is static, so the test removes its entry to leave other tests unaffected.
        BaseFragmentUserEntry.STATUSES_HMAP.remove(99);
    }
}

/*
 * Opens the LARGE entry screen and drives QRCodeScannerActivity without a camera image. scan
 * starts the activity the icon asks for, feeds a decoded result to its scanner, and passes the
 * scanner's result back into MainActivity the way the framework would. The generic scan must show
 * the scanned text in the QR popup. The certificate check must show the gateway's verdict and a
 * validity icon in the COVID popup.
 */
package com.briretix.hr.worktimemobilelan;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.activity.QRCodeScannerActivity;
import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.TimeZone;

import static com.briretix.hr.worktimemobilelan.EntryScreenTest.start;
import static com.briretix.hr.worktimemobilelan.EntryScreenTest.text;
import static com.briretix.hr.worktimemobilelan.EntryScreenTest.view;
import static com.briretix.hr.worktimemobilelan.TestSupport.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The generic QR scan and the COVID certificate check through the gateway (https on port 443, hosts file, trust store). */
@RunWith(RobolectricTestRunner.class)
public class QrCodeCheckTest {

    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private TimeZone timeZone;

    @Before
    public void camera() {
        // A camera entry must exist for the scanner activity to set up. The default time zone is
        // saved and set to UTC so the dates and times in the verdicts do not depend on the
        // machine, and @After restores it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    private void open(String size) throws Exception {
        controller = start(size);
        a = controller.get();
    }

    @After
    public void end() {
        TimeZone.setDefault(timeZone);
        TestSupport.end(controller);
    }

    /** The scanner the icon starts decodes the text; its result goes back to MainActivity. */
    static void scan(MainActivity a, int iconId, String text) throws Exception {
        a.findViewById(iconId).performClick();
        // The click must have started QRCodeScannerActivity for a result, and that same intent
        // builds the scanner activity here.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<QRCodeScannerActivity> scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, started.intent).setup();
        // mCodeScanner is private, so it is reached by reflection. decode must return true, and
        // the activity must finish on its own after a successful decode.
        Field field = QRCodeScannerActivity.class.getDeclaredField("mCodeScanner");
        field.setAccessible(true);
        assertTrue(((CodeScanner) field.get(scanner.get())).decode(new Result(text, null, null, BarcodeFormat.QR_CODE)));
        assertTrue(scanner.get().isFinishing());
        // The result code and intent are copied from the finished scanner into MainActivity's
        // result handling, keyed by the intent that started the scanner.
        shadowOf(a).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        // The scanner is torn down so it does not linger into the next scan.
        scanner.pause().stop().destroy();
    }

    /** Scans a certificate and returns the verdict the popup shows once the gateway answered. */
    private static String covidVerdict(MainActivity a, String code) throws Exception {
        // Closing the popup first means the wait below passes only when the new verdict reopens
        // it, not while the previous verdict is still showing.
        view(a, R.id.popup_covid_status, R.id.tv_close).performClick();
        scan(a, R.id.iv_covid_check, code);
        TestSupport.waitFor(() -> a.findViewById(R.id.popup_covid_status).isShown());
        return text(a, R.id.popup_covid_status, R.id.tv_result);
    }

    @Test
    public void qrScanShowsTheScannedText() throws Exception {
        open("LARGE");
        assertTrue(a.findViewById(R.id.iv_qr_code_scan).isShown());
        scan(a, R.id.iv_qr_code_scan, "Room 12, visitor 7");
        TestSupport.waitFor(() -> a.findViewById(R.id.popup_qr_code).isShown());
        assertEquals("Room 12, visitor 7", text(a, R.id.popup_qr_code, R.id.tv_result));
    }

    @Test
    public void covidCheckShowsAValidCertificate() throws Exception {
        open("LARGE");
        assertTrue(a.findViewById(R.id.iv_covid_check).isShown());
        assertEquals("Ana Horvat\nCertificate: vaccination\nValid until: 30.06.2030", covidVerdict(a, "HC1:VACCINE-VALID"));
        assertEquals(R.drawable.ic_check, icon(a, R.id.iv_covid_validity));
    }

    @Test
    public void covidVerdicts() throws Exception {
        open("LARGE");
        assertEquals("Marko Kovac\nCertificate: recovery\nValid until: 15.03.2030", covidVerdict(a, "HC1:RECOVERY-VALID"));
        // a test certificate's date comes with its time
        assertEquals("The certificate expired on 02.11.2021 14:30.", covidVerdict(a, "HC1:TEST-EXPIRED"));
        // ic_cancel follows an expired certificate, where a valid one showed ic_check.
        assertEquals(R.drawable.ic_cancel, icon(a, R.id.iv_covid_validity));
        assertEquals("The certificate is not valid.", covidVerdict(a, "HC1:UNKNOWN"));
        // no network: the gateway can't be asked
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even the certificate that was valid above gets the not-valid
        // text.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("The certificate is not valid.", covidVerdict(a, "HC1:VACCINE-VALID"));
    }
}

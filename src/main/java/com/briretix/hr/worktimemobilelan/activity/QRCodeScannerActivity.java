/*
 * Shows a full-screen camera preview that decodes a code and hands it back to the launching
 * activity. onCreate reads the caller tag, collects the camera ids and binds the views, and only
 * then builds the scanner, because the scanner and the switch listener use cameraIds, caller and
 * the bound views. A decoded code finishes with RESULT_OK and the extras "caller" and "result".
 * The exit icon or the back button finishes with RESULT_CANCELED and only "caller". The preview
 * starts in onResume and its resources are released in onPause.
 */
package com.briretix.hr.worktimemobilelan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.Result;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.enums.QRCodeCaller;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;
import com.polyak.iconswitch.IconSwitch;

import java.util.List;

public class QRCodeScannerActivity extends AppCompatActivity implements View.OnClickListener {

    private  CodeScanner mCodeScanner;

    private RelativeLayout rlScanner;
    private IconSwitch isCameraChange;
    private CodeScannerView scannerView;

    /**
     * Camera ids from DeviceUtils: index 0 is the starting camera, and index 1 is the one the
     * switch selects in its RIGHT position.
     */
    List <Integer> cameraIds;

    private Boolean qrScanned = false;
    private ObjectMapper mapper;
    private QRCodeCaller caller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Dismisses the keyguard and keeps the screen on, so the device does not sleep during a
        // scan.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_qr_code_scanner);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        cameraIds = DeviceUtils.getCameraCount(this);

        getExtras();

        initWigets();
        initialiseDetectorsAndSources();
    }
    @Override
    public void onResume() {
        super.onResume();
        mCodeScanner.startPreview();

    }
    @Override
    public void onPause() {
        mCodeScanner.releaseResources();
        super.onPause();
    }

    private void getExtras(){
        Intent intent = getIntent();

        try{
            // Any exception thrown while reading or mapping the "caller" extra falls back to
            // OTHER.
            caller = QRCodeCaller.getEnumByValue(intent.getStringExtra("caller"));
        }catch (Exception ex){
            caller = QRCodeCaller.OTHER;
        }
    }
    public void initWigets(){
        findViewById(R.id.iv_exit).setOnClickListener(this);

        rlScanner = (RelativeLayout)findViewById(R.id.rlScanner);
        scannerView = (CodeScannerView)findViewById(R.id.scanner_view);

        isCameraChange = (IconSwitch) findViewById(R.id.is_camera_change);

        // With a single camera there is nothing to switch to, so the switch is hidden and its
        // listener cannot ask for cameraIds.get(1).
        if(cameraIds.size() == 1)
            isCameraChange.setVisibility(View.GONE);
    }
    private void initialiseDetectorsAndSources() {

        // The scanner starts on the first id, so cameraIds must hold at least one entry.
        mCodeScanner = new CodeScanner(this, scannerView, cameraIds.get(0));
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {

                    // On a decode, the caller tag is echoed back so the launcher can match this
                    // result to its request, and the Result's toString is sent as "result".
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("caller", caller.toString());
                    returnIntent.putExtra("result",result.toString());
                    setResult(Activity.RESULT_OK,returnIntent);

                    finish();

            }
        });
        // Tapping the scanner view calls startPreview again.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCodeScanner.startPreview();
            }
        });
        // The preview is started here and again in onResume, which runs after onCreate.
        mCodeScanner.startPreview();

        isCameraChange.setCheckedChangeListener(new IconSwitch.CheckedChangeListener() {
            @Override
            public void onCheckChanged(IconSwitch.Checked current) {

                    // RIGHT selects the second id and any other position selects the first; for
                    // example, ids [0, 1] give camera 1 for RIGHT and camera 0 otherwise.
                    mCodeScanner.setCamera(current.equals(IconSwitch.Checked.RIGHT) ? cameraIds.get(1) : cameraIds.get(0));
            }
        });
    }

    /**
     * This is the shared cancel path for the exit icon and the back button. It sets
     * RESULT_CANCELED with only the caller tag, so the launcher receives no "result" extra.
     */
    private void exitActivity(){
        Intent returnIntent = new Intent();

        returnIntent.putExtra("caller", caller.toString());
        setResult(Activity.RESULT_CANCELED,returnIntent);
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_exit:
                exitActivity();
                break;
        }
    }
    @Override
    public void onBackPressed() {
        exitActivity();
    }
}

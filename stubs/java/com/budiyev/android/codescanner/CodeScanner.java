// Stand-in for the code-scanner library's scanner (com.budiyev.android.codescanner), which is not
// served here. There is no camera: the scanner keeps its callback and hands it each decoded
// zxing Result that arrives through decode(Result) while the preview runs.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.Result;

public class CodeScanner {

    private int cameraId;
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView scannerView, int cameraId) {
        this.cameraId = cameraId;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * This only marks the preview as running; the library's startPreview opens the camera and
     * starts its preview.
     */
    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    /**
     * A code the camera decoded. Taken only while the preview runs; one code stops the preview
     * (a click on the view starts it again, as QRCodeScannerActivity does). Returns whether the
     * callback got it.
     */
    public boolean decode(Result result) {
        if (!previewActive || decodeCallback == null) {
            return false;
        }
        previewActive = false;
        decodeCallback.onDecoded(result);
        return true;
    }
}

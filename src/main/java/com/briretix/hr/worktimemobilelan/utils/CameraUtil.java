/*
 * takePhoto returns as soon as the capture is triggered. The JPEG arrives later in the
 * PhotoHandler callback together with the check type, snapshot name and attendance id. The camera
 * stays open after this method, so a second takePhoto before it is released fails in Camera.open.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Takes one picture for an attendance record; PhotoHandler saves it and releases the camera.
 */
public class CameraUtil {

    private final Activity activity;
    private final int attendanceId;

    public CameraUtil(Activity activity, int attendanceId) {
        this.activity = activity;
        this.attendanceId = attendanceId;
    }

    /**
     * Opens the front camera (the first camera when there is none), previews into an unseen
     * texture, as a picture needs a running preview, and takes the picture.
     */
    public void takePhoto(String checkType, String snapshotName) throws IOException {
        // Camera.open throws a RuntimeException when the camera is in use or cannot be opened, and
        // nothing here catches it.
        Camera camera = Camera.open(findFrontCamera());
        camera.setPreviewTexture(new SurfaceTexture(0));
        camera.startPreview();
        camera.takePicture(null, null, new PhotoHandler(activity, checkType, snapshotName, attendanceId));
    }

    private int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // Falls back to camera 0. That index is also returned on a device with no camera, where
        // Camera.open then fails.
        return 0;
    }
}

/*
 * Receives image data from the camera, writes a file named after the snapshot under the app's
 * external "cameraImages" directory, and records it as a SnapshotRecord tied to an attendance
 * record for a later upload. The upload waits on a timer of the configured server call timeout
 * plus one second. It runs only if the linked attendance record still exists; otherwise the
 * snapshot record is deleted. The local snapshot record is removed only after the server reports
 * success and a true checksum.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.SnapshotRecord;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.interfaces.listeners.CountDownTimerListener;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class PhotoHandler implements Camera.PictureCallback {

    private static final String MAP_FILE = "cameraImages";
    private static final String EXTENSION = ".jpg";
    private final Context ctx;
    private String decNum;
    private String photoFile;
    private SnapshotRecord snapshotRecord;
    private CountDownTimerUtil countDownTimerUtil;
    private long attendanceId;
    private ObjectMapper mapper;

    /**
     * ".jpg" is appended here, so callers pass the bare snapshot name; "C1_<timestamp>_12_345" is
     * saved as "C1_<timestamp>_12_345.jpg". attendanceId is the local logid of the check's record.
     */
    public PhotoHandler(Context context, String mDecNum, String mPhotoFile, long attendanceId) {
        this.ctx = context;
        this.decNum = mDecNum;
        this.photoFile = mPhotoFile + PhotoHandler.EXTENSION;
        this.attendanceId = attendanceId;
        countDownTimerUtil = new CountDownTimerUtil();
        mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static File getDir(Context context) {
        return context.getExternalFilesDir(PhotoHandler.MAP_FILE);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File pictureFileDir = getDir(ctx);

        // If the directory is missing and cannot be created, nothing is written and no snapshot
        // record is made.
        if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
            return;
        }

        String filename = pictureFileDir.getPath() + File.separator + photoFile;

        File pictureFile = new File(filename);

        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            // The bytes are decoded into a bitmap, and the file receives what
            // FileUtils.BitmapToBase64Bytes returns for it rather than the camera's raw data.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            fos.write(FileUtils.BitmapToBase64Bytes(bitmap));
            fos.close();

            // Reached only when the write succeeded; a failed write is logged and leaves no
            // snapshot record.
            storeToLocalDatabase(photoFile);
        } catch (Exception error) {
            error.printStackTrace();
        }

        // Runs after the write whether it succeeded or failed.
        camera.release();
    }

    public void storeToLocalDatabase(String photoName) {
        snapshotRecord = new SnapshotRecord();
        snapshotRecord.setSnapshotName(photoName);
        snapshotRecord.setUploadTime(0L);
        snapshotRecord.setSaveTime(System.currentTimeMillis());
        snapshotRecord.setCompanyId(PreferencesUtil.getStringPreference(ctx, "companyId", ""));
        snapshotRecord.setLicenceId(0);
        snapshotRecord.setAttendanceId((int) attendanceId);
        // The row id returned by add becomes rb, the key used by both later deletes.
        snapshotRecord.setRb((int) SnapshotRecordCRUD.add(ctx, snapshotRecord));

        CountDownTimerListener countDownTimerListener = new CountDownTimerListener() {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                saveSnapshotToServer();
            }
        };

        countDownTimerListener.countDownInterval = 100L;

        // A configured serverCallTimeout of 5000 ms fires the upload after 6000 ms. The 100 ms
        // ticks do nothing.
        countDownTimerUtil.startTimer(countDownTimerListener, CompanyConfigUtil.getIntValue("serverCallTimeout", VolleyUtil.SERVER_CALL_TIMEOUT_DEFAULT) + 1000);
    }

    private void saveSnapshotToServer() {
        AttendanceRecord attendanceRecord = AttendanceRecordCRUD.getById(snapshotRecord.attendanceId);

        // A missing attendance record means the check's record was deleted, for instance by a
        // failed attendance post, so its snapshot is dropped instead of uploaded.
        if (attendanceRecord == null) {
            SnapshotRecordCRUD.delete(ctx, snapshotRecord.rb);

            return;
        }

        JSONObject json = snapshotRecord.toJSON();
        String base64 = FileUtils.getBase64(ctx, snapshotRecord.getSnapshotName());

        JSONUtil.addToJSONObject(json, "data", base64);
        // The checksum is the MD5 of the same base64 text sent in "data", and attempt is always
        // sent as 1.
        JSONUtil.addToJSONObject(json, "checksum", MD5.getMd5(base64));
        JSONUtil.addToJSONObject(json, "uploadTime", System.currentTimeMillis());
        JSONUtil.addToJSONObject(json, "attempt", 1);

        VolleyCallback volleyCallback = new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                Log.d("TESTER3", response.toString());

                try {
                    if (response.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                        // A success without a true checksum, any other status, or a network error
                        // leaves the snapshot record in the local database.
                        if (response.getBoolean("checksum")) {
                            SnapshotRecordCRUD.delete(ctx, snapshotRecord.rb);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception error) {
                ServicesUtil.handleExpiredToken(ctx, error);
            }
        };

        VolleyUtil.volleyPostRequest(volleyCallback, json, ctx, PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), "saveSnapshoot", DatabaseHelperUtil.getQueue());
    }
}

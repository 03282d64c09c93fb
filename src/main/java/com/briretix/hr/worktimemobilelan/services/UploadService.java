/*
 * Background service that, once started, repeatedly checks for locally stored attendance and
 * snapshot records that are not yet uploaded. For each kind with pending records, it launches an
 * ExecuteCommandAsyncTask on the shared thread pool. Each pass runs on a worker thread and sleeps
 * for the configured interval between passes. The last started instance is kept in a static
 * context, and binding hands clients the instance itself through LocalBinder.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.briretix.hr.worktimemobilelan.asynctasks.ExecuteCommandAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;
import com.briretix.hr.worktimemobilelan.utils.database.CompanyConfigUtil;

public class UploadService extends Service {
    private static final String TAG = DateAndTimeService.class.getSimpleName();

    /**
     * Cleared whenever an attendance upload is launched; only resetIsFree sets it back to true, so
     * it stays false until someone calls that.
     */
    public static boolean isFree = true;
    private static Context ctx = null;
    private final IBinder binder = new LocalBinder();

    private volatile boolean running = false;
    /**
     * Holds the most recent worker; each loop compares itself to this field, so starting the
     * service again retires the older worker after its current sleep.
     */
    private volatile Thread t = null;

    public static void resetIsFree(){
        isFree = true;
    }

    @Override
    public void onDestroy() {
        // Only clears the flag: the worker is not interrupted, so it finishes its current sleep
        // and then exits.
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        ctx = this;
        // Checks first and sleeps after, so uploads start at once and then repeat every
        // attendanceSendInterval. Clearing running, or a later start's own worker, ends the loop
        // only after the current sleep.
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    // send all data from local db that is not send yet
                    checkForUploads(ctx);
                    try {
                        Thread.sleep(CompanyConfigUtil.getLongValue("attendanceSendInterval"));
                    } catch (InterruptedException ignored) {
                        Log.v(TAG, " User Service interrupted");
                    }
                } while (running && t == Thread.currentThread());
            }
        });
        t.start();
        // The system will not recreate the service after killing it, so uploads stop until it is
        // started again.
        return Service.START_NOT_STICKY;
    }

    private void checkForUploads(Context context) {
        // Offline passes do nothing; the counts are read again on the next pass, so pending
        // records are picked up once a connection returns.
        if (DeviceUtils.checkConnection(context)) {
            int elementsNotSaved = AttendanceRecordCRUD.getAttendanceCountNotUploaded();
            if (elementsNotSaved > 0) {
                isFree = false;
                // THREAD_POOL_EXECUTOR lets this task run alongside the snapshot task rather than
                // queueing behind it.
                new ExecuteCommandAsyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "notUploadedAttendance");
            }
            // Snapshot uploads are gated by their own config flag and are checked regardless of
            // whether an attendance upload was launched.
            if (CompanyConfigUtil.getBooleanValue("snapshootSend")) {
                int snapshotNotSavedCount = SnapshotRecordCRUD.getSnapshotCountNotUploaded();
                if (snapshotNotSavedCount > 0) {
                    new ExecuteCommandAsyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "notUploadedSnapshots");
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, which gives callers direct access to this running
        // instance.
        return binder;
    }

    public UploadService() {
    }

    public class LocalBinder extends Binder {
        public UploadService getService() {
            // Return this instance so clients can call public methods
            return UploadService.this;
        }
    }
}

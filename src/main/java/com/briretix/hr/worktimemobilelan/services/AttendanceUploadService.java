/*
 * Uploads attendance records that have uploadTime 0 and a source_user above 0. onStartCommand
 * starts a one-shot thread that queries those records, hands the list to AttendanceAsyncTask on
 * the shared thread pool and then calls stopSelf. The task runs on the pool, so it does not wait
 * for the worker. The static ctx and running fields join the service instance to the static
 * worker, so serviceFunctionality depends on onStartCommand having set ctx first.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.briretix.hr.worktimemobilelan.asynctasks.AttendanceAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;

import java.util.List;

public class AttendanceUploadService extends Service {

    private static boolean running = false;
    private final IBinder binder = new LocalBinder();
    private Thread t = null;
    private static Context ctx = null;
    private static final String TAG = DateAndTimeService.class.getSimpleName();

    /**
     * Kill service when application exit.
     */
    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /**
     * Main service background worker trigger.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // Each start overwrites the static context that the worker passes to the upload task.
        ctx = this;
        t = new Thread(new Runnable() {
            public void run() {
                serviceFunctionality();
                Log.d("TESTER","Kill service: AttendanceUploadService");
                stopSelf();
            }
        });
        t.start();
        // START_NOT_STICKY means the system does not restart the service by itself after the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Main service background worker.
     */
    public static void serviceFunctionality() {
        // The count comes first so no list is loaded when nothing is pending. The same filter is
        // used for the fetch below.
        if (AttendanceRecordCRUD.count(" WHERE uploadTime=0 AND source_user>0") == 0) {
            running = false;
            return;
        }
        List<AttendanceRecord> attendanceRecords = AttendanceRecordCRUD.getList(" WHERE uploadTime=0 AND source_user>0");
        // The size check guards against records changing between the count and the fetch.
        if (attendanceRecords.size() > 0) {
            new AttendanceAsyncTask(ctx, attendanceRecords).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public AttendanceUploadService getService() {
            return AttendanceUploadService.this;
        }
    }
}

/*
 * Starts SnapshotAsyncTask when snapshot records are waiting for upload. onStartCommand stores the
 * service as the static context and runs a one-shot thread that counts records with uploadTime 0.
 * If any exist, the thread starts the task on the shared thread pool, and then it calls stopSelf.
 * The task receives only the context.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.briretix.hr.worktimemobilelan.asynctasks.SnapshotAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;

public class SnapshotUploadService extends Service {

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
        // ctx must be set before the thread starts, because the static worker passes it to the
        // task.
        ctx = this;
        t = new Thread(new Runnable() {
            public void run() {
                serviceFunctionality();
                Log.d("TESTER","Kill service: SnapshotUploadService");
                stopSelf();
            }
        });
        t.start();
        return START_NOT_STICKY;
    }

    /**
     * Main service background worker.
     */
    public static void serviceFunctionality() {
        // When nothing is pending, no task is started and the thread goes straight on to stopSelf.
        if (SnapshotRecordCRUD.count(" WHERE uploadTime=0") == 0) {
            running = false;
            return;
        }
        // executeOnExecutor returns at once, so the service stops while the task is still running
        // on the pool.
        new SnapshotAsyncTask(ctx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public SnapshotUploadService getService() {
            return SnapshotUploadService.this;
        }
    }
}

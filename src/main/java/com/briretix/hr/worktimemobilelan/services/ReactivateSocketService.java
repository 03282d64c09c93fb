package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;

/**
 * Keeps trying to reconnect MainActivity.socket, which must be non-null whenever this service
 * runs.
 */
public class ReactivateSocketService extends Service {

    private static volatile boolean running = false;
    private final IBinder binder = new LocalBinder();
    private static volatile Thread t = null;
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
        ctx = this;
        t = new Thread(new Runnable() {
            public void run() {
                // Each attempt waits 10 s first, so the first reconnect comes 10 s after start.
                // The loop ends when the socket reports connected, when onDestroy clears running,
                // or when a later start has begun a worker of its own.
                do {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        Log.v(TAG, "Service interrupted");
                    }
                    tryToReconnect();
                } while (running && t == Thread.currentThread() && !MainActivity.socket.connected());
                Log.d("TESTER","Kill service: ReactivateSocketService");
                stopSelf();
            }
        });
        t.start();
        return START_NOT_STICKY;
    }

    /**
     * connect is called only when the socket is not already connected, so a pass never reopens a
     * live socket.
     */
    public static void tryToReconnect() {
        if (MainActivity.socket.connected()) {
            return;
        }
        MainActivity.socket.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public ReactivateSocketService getService() {
            return ReactivateSocketService.this;
        }
    }
}

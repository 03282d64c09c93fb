/*
 * Publishes the current time and date as local broadcasts about twice a second. onStartCommand
 * starts a thread that sends an intent with action NOW, carrying hours as HH:mm and date as
 * dd.MM.yyyy. The thread then sleeps 500 ms and repeats until onDestroy clears running, after
 * which it stops the service.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAndTimeService extends Service {
    private final IBinder binder = new LocalBinder();
    /**
     * Pause between broadcasts, in milliseconds.
     */
    private static final long INTERVAL = 500;
    /**
     * The worker thread checks this after every sleep to decide whether to loop again.
     */
    private boolean running = false;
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
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The do-while sends at least one broadcast, even if running is cleared before the
                // first check.
                do {
                    sendDates();
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        // interruption only shortens the wait; the loop keeps running
                    }
                } while (running);
                stopSelf();
            }
        });
        t.start();
        return START_NOT_STICKY;
    }

    /**
     * Send date values from system clock.
     */
    private void sendDates() {
        Intent in = new Intent();
        in.putExtra("hours", new SimpleDateFormat("HH:mm").format(new Date()));
        in.putExtra("date", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        in.setAction("NOW");
        // Only receivers registered in this app for action NOW get these intents.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public DateAndTimeService getService() {
            return DateAndTimeService.this;
        }
    }
}

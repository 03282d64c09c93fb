/*
 * A started service that keeps trying to send stored error reports. Each start cancels any pending
 * attempt and posts a new one. An attempt runs only while a network is connected: it reads through
 * SQLiteDBHelper and stops the service once getReportfromTable returns true, and otherwise it
 * reschedules itself 30 seconds later. onDestroy removes pending attempts, so none runs after the
 * service stops.
 */
package com.cybedex.hr.exceptionlibrary.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.cybedex.hr.exceptionlibrary.database.SQLiteDBHelper;
import com.cybedex.hr.exceptionlibrary.utils.MobileNetworkUtil;

/**
 * Service for checking internal database for those error reports that are not sent to server.
 * While a network is connected it tries to resend them, retrying every 30 seconds until they are handed to the mail;
 * a report whose mail fails stays stored for the service's next start.
 */

public class ErrorReportService extends Service {

    public static final String TAG = ErrorReportService.class.getName();

    private Context context = this;

    private Handler handler = null;
    private Runnable runnable = null;

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand: Service created.");

        // Cancels the previous start's runnable, so repeated starts keep one retry loop instead of
        // stacking several.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        // Handler() binds to the looper of the calling thread, and onStartCommand runs on the main
        // thread, so every attempt runs there.
        handler = new Handler();

        runnable = new Runnable() {

            @Override
            public void run() {

                if (MobileNetworkUtil.checkMobileNetwork(getApplicationContext())) {

                    SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
                    SQLiteDatabase sqLiteDatabase = sqLiteDBHelper.getReadableDatabase();
                    Log.v(TAG, "Running database.");
                    boolean isSent = sqLiteDBHelper.getReportfromTable(sqLiteDatabase);
                    if (isSent) {
                        handler.removeCallbacks(runnable);
                        stopSelf();
                    } else {
                        // 30 * 1000 ms gives 30 seconds between attempts; the loop repeats until a
                        // send reports success.
                        handler.postDelayed(this, 30 * 1000);
                    }
                } else {
                    handler.postDelayed(this, 30 * 1000);
                }
            }
        };

        handler.post(runnable);

        // NOT_STICKY means that if the process is killed, the system does not recreate the
        // service; it runs again only when it is started anew.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        Log.v(TAG, "onDestroy: Service stopped.");
        super.onDestroy();
    }
}

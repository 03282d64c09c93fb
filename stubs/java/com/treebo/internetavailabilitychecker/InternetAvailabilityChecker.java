// Stand-in for the internet-availability-checker library (com.treebo.internetavailabilitychecker),
// which is not served here. Watches the connectivity broadcast on the application context and
// tells every listener whether a network is connected now.
package com.treebo.internetavailabilitychecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class InternetAvailabilityChecker {

    private static InternetAvailabilityChecker instance;

    private final Context context;
    private final List<InternetConnectivityListener> listeners = new ArrayList<>();

    private InternetAvailabilityChecker(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) InternetAvailabilityChecker.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // A connected network counts as online here; the library also checks that the
                // internet is reachable.
                boolean connected = networkInfo != null && networkInfo.isConnected();
                for (InternetConnectivityListener listener : new ArrayList<>(listeners)) {
                    listener.onInternetConnectivityChanged(connected);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * One checker per application: a second call from the same application keeps the first one
     * and its listeners.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new InternetAvailabilityChecker(appContext);
        }
    }

    public static InternetAvailabilityChecker getInstance() {
        // Returns null before init here, where the library throws.
        return instance;
    }

    public void addInternetConnectivityListener(InternetConnectivityListener listener) {
        listeners.add(listener);
    }

    public void removeInternetConnectivityChangeListener(InternetConnectivityListener listener) {
        listeners.remove(listener);
    }
}

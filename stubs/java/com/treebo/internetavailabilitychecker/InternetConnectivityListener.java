// Stand-in for the internet-availability-checker library's listener
// (com.treebo.internetavailabilitychecker), which is not served here.
package com.treebo.internetavailabilitychecker;

public interface InternetConnectivityListener {
    void onInternetConnectivityChanged(boolean isConnected);
}

package com.norvivel.android.cooperativa.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the screens whether the device has a network before they send a request.
 */
public class CheckNetwork {

    /**
     * Returns true when the system's ConnectivityManager reports a connected network.
     */
    public static boolean isInternetAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // This only says a network is up, not that the server can be reached.
        return networkInfo != null && networkInfo.isConnected();
    }
}

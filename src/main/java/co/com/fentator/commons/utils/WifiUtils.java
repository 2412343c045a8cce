/*
 * Answers whether the device has a Wi-Fi network connected or any active network, by querying
 * ConnectivityManager. Each answer is logged at debug level through LogUtils.
 */
package co.com.fentator.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiUtils
{
    private static String TAG = "WIFIUtils";


    public static
    boolean isWifiConnected(final Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = null;

        if ( connManager != null )
        {
            // Checks the Wi-Fi network's state even when another network is the active one; a null
            // manager or null info yields false.
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        final boolean isWifi = mWifi != null && mWifi.isConnected();

        LogUtils.debug(TAG, "Is WIFI connected? " + isWifi);
        return isWifi;
    }


    public static
    boolean isInternetConnected(final Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        if ( connManager != null )
        {
            // Uses whichever network is active, over any transport. NetworkUtils.isServerReachable
            // calls this before trying any request.
            networkInfo = connManager.getActiveNetworkInfo();
        }
        final boolean isInternetConnected = networkInfo != null && networkInfo.isConnected();

        LogUtils.debug(TAG, "Is internet connected? " + isInternetConnected);
        return isInternetConnected;
    }
}

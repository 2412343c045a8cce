package co.com.fentator.commons.utils;

import android.content.Context;

/**
 * Offers WifiUtils.isWifiConnected under a shorter name by extending WifiUtils.
 */
public class WifiStatus
    extends WifiUtils
{
    public static
    boolean isWifi(final Context context)
    {
        return isWifiConnected(context);
    }
}

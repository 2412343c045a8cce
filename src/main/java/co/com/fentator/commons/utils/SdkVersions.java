/*
 * Compares the running device's API level with fixed version codes; each check is true at or above
 * its level.
 */
package co.com.fentator.commons.utils;

import android.os.Build;

public class SdkVersions
{
    public static
    boolean isOreoOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; /* API 26 */
    }


    public static
    boolean isMarshmallowOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; /* API 23 */
    }


    public static
    boolean isLollipopOrLater()
    {
        // API 21 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    public static
    boolean isJellyBeanOrLater()
    {
        // API 16 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}

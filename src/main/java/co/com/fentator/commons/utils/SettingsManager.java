/*
 * Base for app settings classes. It wraps the default SharedPreferences with typed setters and
 * reads package metadata. Subclasses get the context and prefs fields from the protected
 * constructor, and reading preferences is left to them. The version and install-time getters query
 * PackageManager afresh on every call and fall back to null or 0 when the package is not found.
 */
package co.com.fentator.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Set;

public class SettingsManager
{
    private static final String TAG = "SettingsManager";

    protected Context context;
    protected SharedPreferences prefs;

    protected SettingsManager(Context context)
    {
        this.context = context;
        // The default preferences file for the context's package, the same file that preference
        // screens use.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LogUtils.debug(TAG, "SettingsManager created");
    }

    protected void setCfgStringSet(String cfg, Set<String> value)
    {
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putStringSet(cfg, value);
        // apply updates the in-memory value at once and writes to disk asynchronously. A read
        // right after sees the new value, but a crash before the write may lose it; every setter
        // here behaves this way.
        editor.apply();
    }

    protected void setCfgString(String cfg, String value)
    {
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putString(cfg, value);
        editor.apply();
    }

    protected void setCfgBool(String key, boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();

    }

    protected void setCfgInt(String key, int value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    protected void setCfgLong(String key, long value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    protected void setCfgFloat(String key, float value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Gets the package info of this app, or null if it is not found.
     */
    protected
    PackageInfo getPackageInfo()
    {
        try
        {
            PackageManager manager = context.getPackageManager();
            // Looks up the app's own package with flags 0, so no optional sections such as
            // permissions are filled in.
            return manager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return null;
        }
    }


    public
    String getVersionName()
    {
        final PackageInfo packageInfo = getPackageInfo();
        return packageInfo == null ? null : packageInfo.versionName;
    }


    public
    int getVersionCode()
    {
        final PackageInfo packageInfo = getPackageInfo();
        // A result of 0 marks a package that could not be found.
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }


    public
    long getFirstInstallTime()
    {
        final PackageInfo packageInfo = getPackageInfo();
        return packageInfo == null ? 0 : packageInfo.firstInstallTime;
    }


    public
    long getLastUpdateTime()
    {
        final PackageInfo packageInfo = getPackageInfo();
        return packageInfo == null ? 0 : packageInfo.lastUpdateTime;
    }


    public
    boolean isFirstInstall()
    {
        long firstInstallTime = getFirstInstallTime();
        long lastUpdateTime = getLastUpdateTime();

        // True when the install time equals the last update time, meaning no update since install.
        // It is also true when the package info is missing, since both times are then 0.
        return firstInstallTime == lastUpdateTime;
    }
}

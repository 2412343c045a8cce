/*
 * Process-wide singleton over SettingsManager preferences that holds whether checking is enabled,
 * true unless set otherwise. init must run before getInstance, which returns null until then.
 */
package com.fentator.webmonitor_amz.utils;

import android.content.Context;

import co.com.fentator.commons.utils.SettingsManager;

public class AppSettings extends SettingsManager {
    private static AppSettings instance;

    protected AppSettings(Context context) {
        super(context);
    }

    public boolean isCheckingEnabled() {
        return prefs.getBoolean("checking.enabled", true);
    }

    public void setCheckingEnabled(boolean value) {
        setCfgBool("checking.enabled", value);
    }

    public static void init(Context context) {
        // Only the first context passed is kept.
        if (instance == null) {
            instance = new AppSettings(context);
        }
    }

    public static AppSettings getInstance() {
        return instance;
    }
}

package com.fentator.webmonitor_amz;

import com.fentator.webmonitor_amz.checker.UrlChecker;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as Robolectric starts it for each test: Robolectric keeps the static fields of the app's
 * classes from one test to the next, so they are cleared before the real start runs.
 */
public class TestApp extends URLCheckerApplication {

    @Override
    public void onCreate() {
        if (UrlChecker.getInstance() != null) {
            UrlChecker.getInstance().stop();
        }
        set("com.fentator.webmonitor_amz.data.CheckDatabase", "lastId", 0);
        ((Map<?, ?>) get("com.fentator.webmonitor_amz.data.CheckDatabase", "checkCache")).clear();
        for (String[] field : new String[][]{
                {"com.fentator.webmonitor_amz.utils.AppSettings", "instance"},
                {"com.fentator.contentExtractor.ContentExtractor", "amazonModelManager"},
                {"co.com.fentator.commons.models.RemoteModelManager", "updatesIndex"},
                {"co.com.fentator.commons.polls.PollsManager", "currentRatingDialog"},
                {"co.com.fentator.commons.polls.PollsManager", "emailDialog"},
                {"co.com.fentator.commons.polls.PollsManager", "jsonModelManager"},
                {"com.unity3d.ads.UnityAds", "listener"}}) {
            set(field[0], field[1], null);
        }
        set("co.com.fentator.commons.utils.LogUtils", "configured", false);
        // A new process starts with no handler of the app's in place
        Thread.setDefaultUncaughtExceptionHandler(null);
        super.onCreate();
        // The service class reads the floating manager when it is first loaded, so it is reset
        // once the start has made the new manager.
        set("com.fentator.webmonitor_amz.services.CheckerService", "running", false);
        set("com.fentator.webmonitor_amz.services.CheckerService", "instance", null);
        set("com.fentator.webmonitor_amz.services.CheckerService", "floatingManager",
                get("co.com.fentator.commons.floating.FloatingComponentManager", "instance"));
    }

    static Object get(String className, String name) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String className, String name, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

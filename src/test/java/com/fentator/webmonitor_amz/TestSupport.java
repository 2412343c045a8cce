/*
 * Static helpers shared by the tests: grants applied through Robolectric shadows, entries built
 * with fixed defaults and saved through UrlChecker's store, and main-looper idling, either once or
 * polled until a condition holds.
 */
package com.fentator.webmonitor_amz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.model.UrlEntry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;

/** What the tests share: the grants a user gives, stored entries, and waiting for background work. */
public class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void grantAll() {
        grantOverlay();
        grantStorage();
    }

    public static UrlEntry entry(String name, String url) {
        UrlEntry entry = new UrlEntry();
        entry.setName(name);
        entry.setUrl(url);
        // The host becomes the description, which the list's host header shows.
        entry.setDescription(com.fentator.webmonitor_amz.utils.HttpUtils.getHost(url));
        // A fixed mode and a regex of . give every test entry the same check settings.
        entry.setMode(UrlEntry.ValidationMode.OK_IF_SECTOR_CHANGED);
        entry.setRegex(".");
        return entry;
    }

    public static UrlEntry store(String name, String url) {
        UrlEntry entry = entry(name, url);
        // Goes through the running UrlChecker, so the app must have started.
        UrlChecker.getInstance().getStore().saveCheck(entry);
        return entry;
    }

    public static void idle() {
        // Runs the tasks already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                // The deadline is checked only after the condition fails, so a condition that
                // holds at the last poll still passes.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in time");
                }
                // The pause lets background threads make progress between polls.
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            // Assertion errors and unchecked exceptions pass through unchanged, while checked ones
            // thrown by the condition are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

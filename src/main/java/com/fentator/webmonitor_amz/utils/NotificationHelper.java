/*
 * Builds the per-entry alert and converts between form values and entry settings. The interval
 * helpers split a minute count into a value and a unit index (0 minutes, 1 hours, 2 days), and
 * toMinutes turns them back into minutes.
 */
package com.fentator.webmonitor_amz.utils;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import co.com.fentator.commons.utils.GuiUtils;

import com.fentator.contentExtractor.ContentExtractor;
import com.fentator.webmonitor_amz.EditURLsActivity;
import com.fentator.webmonitor_amz.R;
import com.fentator.webmonitor_amz.model.UrlEntry;

public class NotificationHelper {
    public static void showNotification(Context context, UrlEntry urlentry) {
        ContentExtractor contentExtractor = ContentExtractor.getContentExtractor(context);
        Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.fart);
        // Errored checks use the system notification sound instead of the bundled raw resource.
        if (urlentry.getStatus() == UrlEntry.ResultStatus.ERR) {
            sound = Uri.parse("content://settings/system/notification_sound");
        }
        String title = getStatusText(context, urlentry);
        // Change-detection entries are described by their description and other modes by their
        // regex; amz builds use buildPriceText instead.
        String desc = urlentry.getMode() == UrlEntry.ValidationMode.OK_IF_CHANGED ? urlentry.getDescription() : urlentry.getRegex();

        String message = title + ": " + (UiHelper.isAmazonBuild() ? UiHelper.buildPriceText(context, urlentry) : desc);
        contentExtractor.getCurrentIcon(context, urlentry);
        Bundle b = new Bundle();
        // The entry id goes into the extras as a string, and the entry's hashCode serves as both
        // the notification id and the id passed to buildNotification.
        b.putString("PARAM_SHOW_CONTENT", String.valueOf(urlentry.getId()));
        int id = urlentry.hashCode();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, GuiUtils.buildNotification(context, context.getString(R.string.app_name), urlentry.getName(), message, id, null, EditURLsActivity.class, b, R.mipmap.ic_launcher, sound, true));
    }

    public static int getOrdinal(UrlEntry.ValidationMode mode) {
        return mode == null ? 0 : mode.ordinal();
    }

    /**
     * The largest whole unit wins. 2880 gives 2 (days, unit 2), 120 gives 2 (hours, unit 1), 90
     * stays 90 (minutes, unit 0), and 0 counts as 0 days.
     */
    public static String formatInterval(int intervalMins) {
        int val;
        if (intervalMins % (60 * 24) == 0) {
            val = intervalMins / (60 * 24);
        } else if (intervalMins % 60 == 0) {
            val = intervalMins / 60;
        } else {
            val = intervalMins;
        }
        return String.valueOf(val);
    }

    public static int getIntervalUnit(int intervalMins) {
        if (intervalMins % (60 * 24) == 0) return 2;
        if (intervalMins % (60) == 0) return 1;
        return 0;

    }

    public static int toMinutes(int val, int unit) {
        // Reverses getIntervalUnit; for example, toMinutes(2, 2) is 2880, and any other unit
        // leaves val as minutes.
        if (unit == 1) val *= 60;
        else if (unit == 2) val *= 60 * 24;
        return val;
    }

    public static UrlEntry.ValidationMode getMode(int idx) {
        // Negative indexes clamp to the first mode, matching getOrdinal's 0 for null; an index
        // past the last mode throws ArrayIndexOutOfBoundsException.
        if (idx < 0) idx = 0;
        return UrlEntry.ValidationMode.values()[idx];
    }

    public static String getStatusText(Context context, UrlEntry urlEntry) {
        if (urlEntry.getStatus() == null) {
            return context.getString(R.string.pending);
        }
        String postfix = UiHelper.isAmazonBuild() ? "_amazon" : "";
        // Looks up a string resource named status, underscore, mode and the postfix. With default
        // enum names, ERR and OK_IF_CHANGED give ERR_OK_IF_CHANGED.
        return GuiUtils.getStringResource(context, urlEntry.getStatus() + "_" + urlEntry.getMode() + postfix);
    }
}

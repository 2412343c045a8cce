/*
 * Keeps the URL checker running as a started Android service, watches the clipboard for web links
 * and turns finished checks into notifications. onCreate builds the floating component, registers
 * this object with the clipboard and with UrlChecker, sets the running flag and, on Oreo or later
 * with checking enabled, goes foreground. onStartCommand then creates the Handler and starts the
 * checker. A copied URL is kept in pendingUrl and shows the floating view; tapping the view opens
 * the detail screen for that URL. Finished checks are posted to the Handler, which may raise a
 * per-entry notification and always refreshes the summary notification, while onDestroy clears
 * running, sends a restart broadcast and unregisters.
 */
package com.fentator.webmonitor_amz.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import co.com.fentator.commons.floating.FloatClickListener;
import co.com.fentator.commons.floating.FloatingComponentManager;
import co.com.fentator.commons.utils.GuiUtils;
import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.SdkVersions;
import co.com.fentator.commons.permissions.PermissionHelper;

import com.fentator.webmonitor_amz.ListUrlsActivity;
import com.fentator.webmonitor_amz.R;
import com.fentator.webmonitor_amz.data.CheckDatabase;
import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.checker.ValidationListener;
import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.utils.AppSettings;
import com.fentator.webmonitor_amz.utils.HttpUtils;
import com.fentator.webmonitor_amz.utils.NotificationHelper;
import com.fentator.webmonitor_amz.utils.UiHelper;

public class CheckerService extends Service implements ClipboardManager.OnPrimaryClipChangedListener, ValidationListener {

    /**
     * Shared across the process; showFloatingComponent gives it the view that onPrimaryClipChanged
     * later shows.
     */
    private static FloatingComponentManager floatingManager = FloatingComponentManager.getInstance();
    /**
     * Last copied text that passed HttpUtils.isValidUrl; it stays null until such a URL is copied,
     * and then openCheckDetail adds no extra.
     */
    private String pendingUrl;
    /**
     * Read by refreshNotification and startService; set only in startService and cleared by
     * stopService and onDestroy.
     */
    public static boolean running;
    public static CheckerService instance;
    private Handler handler;


    public CheckerService() {
        instance = this;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created with no Looper argument, so it binds to the thread calling onStartCommand, which
        // is the main thread for a service. Until this runs, onCheckFinished drops results because
        // handler is null. Each start command also calls UrlChecker.start again.
        handler = new Handler();
        UrlChecker.getInstance().start();
        // START_STICKY asks the platform to recreate the service after it is killed.
        return START_STICKY;
    }

    private void showFloatingComponent() {
        FloatingComponent.FloatingComponentBuilder builder = new FloatingComponent.FloatingComponentBuilder();
        // The click listener reads pendingUrl at tap time, so it opens the most recently copied
        // URL and then hides the view.
        final FloatingComponent floatingView = builder.build();

        floatingView.setClickListener(new FloatClickListener() {
            @Override
            public void onFloatClick() {
                UiHelper.openCheckDetail(CheckerService.this, pendingUrl);
                floatingView.hide();
            }
        });
        floatingManager.setComponentView(floatingView);
    }

    @Override
    public void onCreate() {

        LogUtils.info("CheckerService", "CheckerService onCreate");
        showFloatingComponent();
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(this);
        UrlChecker.getInstance().addListener(this);
        floatingManager.attach(this, ListUrlsActivity.class, null);
        // Sets running when the service was created without going through the static startService,
        // for example after a sticky restart; it does nothing if permission 0 is not granted.
        startService(this);
        if (AppSettings.getInstance().isCheckingEnabled()) {
            if (SdkVersions.isOreoOrLater()) {

                // Uses id 1, the same id refreshNotification posts with, so later refreshes
                // replace the content of this notification.
                startForeground(1, buildNotification(this));
            }
        }

    }

    /**
     * Counts every stored check and the successful ones under the app name with id 1. For example,
     * 5 checks with 3 successful give the message "<total label> 5" and the content "<ok label>
     * 3".
     */
    public static Notification buildNotification(Context context) {
        StringBuilder content = new StringBuilder();
        CheckDatabase db = UrlChecker.getInstance().getStore();
        int n_total = db.loadChecks().size();
        int n_ok = db.getSuccessfulChecks().size();
        String message = context.getString(R.string.check_list_total_urls) + " " + n_total;
        content.append(context.getString(R.string.check_list_total_urls_ok)).append(" ").append(n_ok);

      return  GuiUtils.buildNotification(context, context.getString(R.string.app_name), message, content.toString(), 1, null, ListUrlsActivity.class, null, R.mipmap.ic_launcher, null, false);

    }

    public static void refreshNotification(Context context) {
        // Before Oreo no summary notification is posted, so there is nothing to update; on Oreo or
        // later notify with id 1 replaces the startForeground notification.
        if (!running || context == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mgm.notify(1, buildNotification(context));
        }
    }


    @Override
    public void onDestroy() {
        // Cleared first so refreshNotification calls arriving during teardown do nothing; the
        // broadcast action is the class name followed by _RESTART_SERVICE.
        running = false;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CheckerService.class.getName() + "_RESTART_SERVICE");

        sendBroadcast(broadcastIntent);


        LogUtils.info("CheckerService", "CheckerService onDestroy");
        // Unregisters from the clipboard and the checker, then stops the checker, undoing what
        // onCreate and onStartCommand set up.
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.removePrimaryClipChangedListener(this);
        UrlChecker.getInstance().removeListener(this);
        UrlChecker.getInstance().stop();


    }

    public static void startService(Context context) {
        // Requires permission 0 from PermissionHelper. running is set before the start request, so
        // repeated calls start the service once until stopService or onDestroy clears the flag.
        if (!PermissionHelper.isGranted(context, 0)) {
            return;
        }
        if (!running) {
            running = true;
            if (Log.isLoggable("CheckerService", Log.INFO)) {
                LogUtils.info("CheckerService", "Starting service!");
            }
            GuiUtils.startServiceCompat(context, CheckerService.class);

        }
    }

    public static void stopService(Context context) {


        // Clears the flag itself so a later startService call works even before onDestroy runs.
        running = false;
        context.stopService(new Intent(context, CheckerService.class));

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            try {
                // Reads only the first clip item. A clip with no items or no text throws inside
                // the try and is ignored, and text that fails isValidUrl leaves pendingUrl
                // unchanged.
                String text = clipData.getItemAt(0).getText().toString();
                if (HttpUtils.isValidUrl(text)) {
                    LogUtils.debug("CheckerService", "Captured URI from clipboard " + text);
                    pendingUrl = text;
                    floatingManager.getComponentView().show();
                }
            } catch (Exception e) {

            }


        }
    }

    @Override
    public void onCheckFinished(final UrlEntry entry) {
        if (handler == null) return;
        // The callback is forwarded to the Handler's thread. For example, a passing entry named
        // Shop gives false == false and notifies, a failing TEST entry gives true == true and
        // notifies, and a failing Shop entry only refreshes the summary.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Entries notify when they pass (a change, in the change modes) or error; those named
                // with "TEST" when they fail or error
                if (entry.getName().contains("TEST") == !entry.isPassing() || entry.getStatus() == UrlEntry.ResultStatus.ERR) {
                    LogUtils.debug("CheckerService", "Creating notification for " + entry.getName());
                    NotificationHelper.showNotification(CheckerService.this, entry);

                }

                refreshNotification(CheckerService.this);
            }
        });


    }

    @Override
    public void onCheckStarted() {

    }
}

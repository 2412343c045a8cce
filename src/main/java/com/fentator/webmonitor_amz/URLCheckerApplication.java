/*
 * Process-wide startup. It configures logging only when permission code 1 is granted and installs
 * an uncaught handler that logs and hands the error on to the handler it replaced, such as the
 * system's, which ends the process. It then initialises settings, floating components and the
 * URL checker, loads the entry store, and in free builds sets up time-managed ads with rewards
 * turned off.
 */
package com.fentator.webmonitor_amz;

import android.app.Application;

import co.com.fentator.commons.adds.TimeManagedAds;
import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.floating.FloatingComponentManager;
import co.com.fentator.commons.permissions.PermissionHelper;

import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.utils.AppSettings;
import com.fentator.webmonitor_amz.utils.UiHelper;

public class URLCheckerApplication extends Application {

	private static Thread.UncaughtExceptionHandler previousHandler;

	public static Thread.UncaughtExceptionHandler applicationUncaughtHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			LogUtils.logError("URLCheckerApplication", "Uncaugth exception in application.", throwable);
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, throwable);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
        if (PermissionHelper.isGranted(getApplicationContext(), 1)) {
	        LogUtils.configure(getApplicationContext());
        }

		// Activities install their own default handler when they are constructed, handing on to
		// this one.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(applicationUncaughtHandler);

		String message = LogUtils.formatMessage("URLCheckerApplication", "Init application");

		AppSettings.init(getApplicationContext());
		FloatingComponentManager.init(getApplicationContext());
		UrlChecker.init(getApplicationContext());
		// Called for its side effect; the returned list is discarded.
		UrlChecker.getInstance().getStore().loadChecks();
		LogUtils.logElapsedTime(message);

        if (!UiHelper.isPaidBuild()) {
			message = LogUtils.formatMessage("URLCheckerApplication", "Loading ads.");
			TimeManagedAds.initAdds(getApplicationContext());
            TimeManagedAds.setEnableAdsRewards(false);
			LogUtils.logElapsedTime(message);
        }
	}

}

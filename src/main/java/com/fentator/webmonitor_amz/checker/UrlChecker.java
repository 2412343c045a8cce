/*
 * Runs periodic and on-demand checks of monitored URL entries and stores their results. A single
 * instance, created by init, owns the entry store and a Timer. Each minute the Timer's task picks
 * at most one due entry and hands it to an AsyncTask on the thread pool; check and checkAll take
 * the same route directly. The task fetches the page through the content extractor, sets OK, FAIL
 * or ERR on the entry, saves it, and tells listeners when the check starts and when it ends.
 */
package com.fentator.webmonitor_amz.checker;

import android.content.Context;
import android.os.AsyncTask;

import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.NetworkUtils;
import co.com.fentator.commons.utils.WifiStatus;

import com.fentator.contentExtractor.ContentExtractor;
import com.fentator.webmonitor_amz.data.CheckDatabase;
import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.model.UrlEntry.ResultStatus;
import com.fentator.webmonitor_amz.model.UrlEntry.ValidationMode;
import com.fentator.webmonitor_amz.utils.AppSettings;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class UrlChecker {

	private static String TAG = "URLCheckerLogic";

	/**
	 * Set only by init; getInstance returns null until init has run.
	 */
	private static UrlChecker instance;

	// Screens add and remove listeners while validation tasks notify them on other threads
	private List<ValidationListener> listeners = new CopyOnWriteArrayList<ValidationListener>();

	private Timer timer;

	private Context context;

	private CheckDatabase store;

	private UrlChecker(Context context) {
		this.context = context;
		this.store = new CheckDatabase(context);
	}

	/**
	 * A listener already registered is ignored, so it is not notified twice for one event.
	 */
	public void addListener(ValidationListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(ValidationListener listener) {
		this.listeners.remove(listener);
	}

	public CheckDatabase getStore() {
		return this.store;
	}

	public static void init(Context context) {
		instance = new UrlChecker(context);
	}

	public static UrlChecker getInstance() {
		return instance;
	}

	/**
	 * Any running timer is stopped first, so repeated calls leave one timer. A cancelled Timer
	 * cannot be rescheduled, so a new one is made each time. The task runs at once and then every
	 * 60000 ms, which is one minute.
	 */
	public void start() {
		try {
			stop();
		} catch (Exception e) {
			LogUtils.error(TAG, "Error stopping validation agent"
					+ e.getMessage());
		}
		this.timer = new Timer();
		this.timer.scheduleAtFixedRate(new ValidationTimerTask(), 0, 60000);
	}

	public void stop() {
		if (this.timer != null)
			this.timer.cancel();
	}

	/**
	 * A null listener makes the task notify all registered listeners instead.
	 */
	public void check(UrlEntry check, ValidationListener listener) {
		new ValidationTask(listener).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, check);
	}

	/**
	 * Only entries with no status, which have never finished a check, are started. Each runs in
	 * its own task, with no limit per call.
	 */
	public void checkAll() {
		for (UrlEntry e : this.store.loadChecks()) {
			if (e.getStatus() == null)
				this.check(e, null);
		}
	}

	private class ValidationTimerTask extends TimerTask {

		@Override
		public void run() {

			if (!AppSettings.getInstance().isCheckingEnabled()) {
				LogUtils.debug(TAG, "Validation is disabled; exit!!!");
				return;
			}

			if (!NetworkUtils.isServerReachable(context)) {
				LogUtils.debug(TAG, "No internet connection... returning.");
				return;
			}

			// Seconds and milliseconds are dropped so that whole minutes are compared with
			// lastChecked, which validateUrl stores truncated the same way.
			Calendar nowDate = Calendar.getInstance();
			nowDate.set(Calendar.SECOND, 0);
			nowDate.set(Calendar.MILLISECOND, 0);

			long nowTimeMinutes = nowDate.getTimeInMillis() / 1000 / 60;

			Boolean isWifi = null;

			for (final UrlEntry entry : store.loadChecks()) {

				if (!entry.isEnabled())
					continue;

				// Skips only-once entries that are currently passing, unless the name contains
				// "TEST".
				if (entry.isPassing() && !entry.getName().contains("TEST")
						&& entry.isOnlyOnce())
					continue;

				Calendar lastCheckDate = entry.getLastChecked();

				// An entry never checked is due at once. Otherwise it is due when the whole
				// minutes elapsed reach its interval: with a last check at 10:00 and 720 minutes,
				// it is not due at 21:59 (719) but is due at 22:00 (720).
				boolean isTimeForCheck = (lastCheckDate == null);

				if (!isTimeForCheck) {
					long lastCheckTimeMinutes = lastCheckDate.getTimeInMillis() / 1000 / 60;
					isTimeForCheck = (nowTimeMinutes - lastCheckTimeMinutes >= entry
							.getIntervalMinutes());
				}

				if (isTimeForCheck) {
					// Wi-Fi-only entries only run on Wi-Fi. The Wi-Fi lookup is done once
					// per tick and reused for later entries.
					if (entry.isWifiOnly()) {
						if (isWifi == null)
							isWifi = WifiStatus.isWifi(context);
						isTimeForCheck = isWifi;
					}
				}

				// At most one check is started per timer tick.
				if (isTimeForCheck) {
					check(entry, null);
					break;
				}

			}
		}
	}

	private class ValidationTask extends AsyncTask<UrlEntry, Integer, Void> {

		private ValidationListener listener;

		ValidationTask(ValidationListener listener) {
			this.listener = listener;
		}

		/**
		 * The flag on the entry is set before any listener is called, so listeners can read it. A
		 * listener given for one call replaces the registered ones rather than being added to
		 * them.
		 */
		private void notifyListeners(UrlEntry entry, boolean checking) {
			entry.setChecking(checking);

			if (this.listener != null) {
				this.notifyListener(this.listener, entry, checking);

			} else if (UrlChecker.this.listeners != null) {

				for (ValidationListener l : UrlChecker.this.listeners) {
					this.notifyListener(l, entry, checking);
				}
			}
		}

		private void notifyListener(ValidationListener l, UrlEntry entry,
				boolean checking) {
			try {
				// checking=true maps to onCheckStarted and false to onCheckFinished,
				// whatever the result status.
				if (checking) {
					l.onCheckStarted();
				} else {
					l.onCheckFinished(entry);
				}
			} catch (Exception ex) {
				LogUtils.error(TAG, "Error notifying to listener. " + ex);
			}
		}

		@Override
		protected Void doInBackground(UrlEntry[] params) {

			// Returning here skips notification, status change and saving, so the entry keeps its
			// old lastChecked and is due again on the next tick.
			if (!NetworkUtils.isServerReachable(UrlChecker.this.context)) {
				LogUtils.debug(TAG, "No internet connection... returning.");
				return null;
			}

			notifyListeners(params[0], true);

			validateUrl(params[0]);

			notifyListeners(params[0], false);

			return null;
		}

		protected Void validateUrl(UrlEntry entry) {

			LogUtils.debug(TAG, "Validating " + entry.getName());

			Calendar nowDate = Calendar.getInstance();
			nowDate.set(Calendar.SECOND, 0);
			nowDate.set(Calendar.MILLISECOND, 0);

			// lastChecked is set before fetching and saved in the finally block. A failed check
			// therefore still counts as a check, and the entry waits its full interval before it
			// is retried.
			entry.setLastChecked(nowDate);

			try {
				String url = entry.getUrl();
				LogUtils.debug(TAG, " URL: " + url);

				ContentExtractor contentExtractor = ContentExtractor
						.getContentExtractor(context);

				contentExtractor.fetchAndCacheContent(context, entry, true);

				// Icon errors are only logged, so they never change the result status.
				try {
					contentExtractor.fetchAndCacheIcon(context, entry, false);
				} catch (Exception ex) {
					LogUtils.debug(TAG, "Cannot fetch icon " + ex);
				}

				contentExtractor.evaluateRuleResult(context, entry);

				String currentText = contentExtractor.getCurrentValidationText(
						context, entry);

				LogUtils.debug(TAG, " " + currentText.length()
						+ " bytes read");

				if (currentText != null) {

					if (entry.getMode() == ValidationMode.OK_IF_CHANGED
							|| entry.getMode() == ValidationMode.OK_IF_SECTOR_CHANGED) {

						String previousText = contentExtractor
								.getPreviousValidationText(context, entry);

						// With no previous text, as on a first fetch, changed stays false and the
						// entry gets FAIL.
						boolean changed = false;
						if (previousText != null) {
							changed = !currentText.equals(previousText);
						}

						entry.setStatus(changed ? ResultStatus.OK
								: ResultStatus.FAIL);

					} else {
						// The pattern wraps the regex in .*( ).*, so matches() succeeds when the
						// regex occurs anywhere in the text. OK_IF_NOT_REGEXP also stores OK on a
						// match, and UrlEntry.isPassing reads OK or FAIL according to the mode.
						Pattern p = entry.getPattern();
						boolean matches = p.matcher(currentText).matches();
						LogUtils.debug(TAG, " Matches '" + p.toString() + "'? "
								+ matches);

						entry.setStatus(matches ? ResultStatus.OK
								: ResultStatus.FAIL);

					}
				}

			} catch (Exception e) {
				// Any failure in fetching or evaluating becomes ERR, including a regex that will
				// not compile in getPattern.
				LogUtils.error(TAG, "Error checking url." + e.getMessage());

				entry.setStatus(ResultStatus.ERR);

			} finally {

				store.saveCheck(entry);
			}

			return null;
		}
	}
}

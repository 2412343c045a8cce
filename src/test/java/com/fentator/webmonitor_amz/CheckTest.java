/*
 * Tests checking a monitored entry against a local HTTP server. They cover the entry's status, its
 * list row, notifications, the edit screen's content dialog and the checker service's timer. They
 * also cover the list coping with a gone view or a destroyed screen. Tests serve a page with
 * LocalServer, store entries through UrlChecker's store, and start the list screen and the checker
 * service it asks for. They then call check and wait on the entry's status. Notifications are
 * found by their text through the notification manager's shadow.
 */
package com.fentator.webmonitor_amz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.fragments.ContentDialogFragment;
import com.fentator.webmonitor_amz.fragments.UrlListFragment;
import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.model.UrlEntry.ResultStatus;
import com.fentator.webmonitor_amz.services.CheckerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Issue 3: checking an entry, from the list screen and the checker service the app starts. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    /**
     * Path of the product page served by LocalServer; price(String) writes its body.
     */
    private static final String PAGE = "/amazon/dp/A1";
    /**
     * The list screen opened by startApp or directly; row reads views from it.
     */
    private ListUrlsActivity list;

    @Before
    public void setUp() {
        LocalServer.reset();
        TestSupport.grantAll();
    }

    /** Opens the list screen and runs the service it starts; its timer skips the entries here (Wi-Fi only, Wi-Fi off). */
    private void startApp() {
        list = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
        // The list screen asks the app to start the checker service, so the started intent is
        // taken from the application's shadow and run through create and startCommand.
        Robolectric.buildService(CheckerService.class, shadowOf(TestSupport.app()).getNextStartedService()).create().startCommand(0, 1);
    }

    private static void price(String price) {
        // Serves a page with an image and a span with id priceblock_ourprice; only the price text
        // changes between calls.
        LocalServer.page(PAGE, "<html><img id=\"landingImage\" src=\"/i.jpg\"><span id=\"priceblock_ourprice\">" + price + "</span></html>");
    }

    /**
     * Saves an entry with its Wi-Fi-only flag and last-checked time, the two values the timer test
     * varies to make entries due or skipped.
     */
    private static UrlEntry store(String name, String path, boolean wifiOnly, Calendar lastChecked) {
        UrlEntry entry = TestSupport.entry(name, LocalServer.url(path));
        entry.setWifiOnly(wifiOnly);
        entry.setLastChecked(lastChecked);
        UrlChecker.getInstance().getStore().saveCheck(entry);
        return entry;
    }

    private static void checkAndWait(final UrlEntry entry) {
        // Clearing the status first makes waitChecked wait for this check's result instead of
        // returning on the old one.
        entry.setStatus(null);
        UrlChecker.getInstance().check(entry, null);
        waitChecked(entry);
    }

    private static void waitChecked(final UrlEntry entry) {
        // Waits until a status is set and the entry is no longer checking, then runs the remaining
        // work, such as row and notification updates.
        TestSupport.idleUntil(() -> entry.getStatus() != null && !entry.isChecking());
        TestSupport.idle();
    }

    private View row(int position) {
        ListView view = (ListView) list.findViewById(R.id.check_url_list);
        // Builds a new row view from the adapter, with no recycled view, so it reflects the
        // current data.
        return view.getAdapter().getView(position, null, view);
    }

    private static String price(View row) {
        return ((TextView) row.findViewById(R.id.list_validation_type)).getText().toString();
    }

    private static Notification[] notifications(String text) {
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Keeps only notifications whose text extra equals text; String.valueOf turns a missing
        // extra into the string null, so equals never throws.
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .toArray(Notification[]::new);
    }

    private static String string(int id) {
        return TestSupport.app().getString(id);
    }

    @Test
    public void priceChangeIsStoredShownNotifiedAndOpensTheStoredPage() {
        price("$10.00");
        UrlEntry entry = TestSupport.store("Kettle", LocalServer.url(PAGE));
        startApp();

        // The first check has no earlier price to compare against; it ends in FAIL and the row
        // shows only the price.
        checkAndWait(entry);
        assertEquals(ResultStatus.FAIL, entry.getStatus());
        assertEquals("$10.00", price(row(0)));

        price("$12.50");
        // The second check sees $12.50 against the stored $10.00, ends in OK, and the row shows
        // both prices.
        checkAndWait(entry);
        assertEquals(ResultStatus.OK, entry.getStatus());
        assertEquals("$12.50 (was $10.00)", price(row(0)));

        // The notification text is the mode's result string, a colon, and the price change.
        String text = string(R.string.OK_OK_IF_SECTOR_CHANGED_amazon) + ": $12.50 (was $10.00)";
        // Notifications are posted after the check, so the test waits until exactly one matches.
        TestSupport.idleUntil(() -> notifications(text).length == 1);
        // The notification's pending intent opens the edit screen.
        Intent open = shadowOf(notifications(text)[0].contentIntent).getSavedIntent();
        assertEquals(EditURLsActivity.class.getName(), open.getComponent().getClassName());

        // Opening the edit screen with that intent shows a content dialog whose WebView holds the
        // stored page, new price included.
        EditURLsActivity edit = Robolectric.buildActivity(EditURLsActivity.class, open).setup().get();
        TestSupport.idle();
        Fragment dialog = edit.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContentDialogFragment).findFirst().get();
        WebView web = (WebView) dialog.getView().findViewById(R.id.dialog_webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("priceblock_ourprice\">$12.50"));
    }

    /** Records the highlight search, which the framework's WebView shadow ignores. */
    @Implements(WebView.class)
    public static class SearchRecordingWebView extends ShadowWebView {
        /**
         * Last text passed to findAllAsync. It is static so the test can read it, and the test
         * resets it because it keeps its value across tests.
         */
        static String searched;

        @Implementation
        protected void findAllAsync(String find) {
            searched = find;
        }
    }

    @Test
    @Config(shadows = SearchRecordingWebView.class)
    public void contentDialogKeepsHashAndPercentAndHighlightsOnceLoaded() {
        SearchRecordingWebView.searched = null;
        // The hash and percent signs check that the content reaches the WebView as-is, without URL
        // decoding.
        String html = "<p style=\"color:#c00\">50% off</p>";
        Bundle args = new Bundle();
        args.putString("PARAM_CONTENT", html);
        args.putString("PARAM_HIGHLIGHT", "off");
        ContentDialogFragment dialog = new ContentDialogFragment();
        dialog.setArguments(args);
        dialog.show(Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager(), null);
        TestSupport.idle();
        WebView web = (WebView) dialog.getView().findViewById(R.id.dialog_webview);
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // No search runs before the page reports that it has finished loading.
        assertNull(SearchRecordingWebView.searched);
        // Calling onPageFinished by hand triggers the highlight search for the PARAM_HIGHLIGHT
        // text.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertEquals("off", SearchRecordingWebView.searched);
    }

    @Test
    public void pageWithoutPriceAndMissingPageEndInError() {
        // N1 has a price-like text but not in the price element; M1 is not registered on the
        // server at all.
        LocalServer.page("/amazon/dp/N1", "<html><span id=\"other\">$3.00</span></html>");
        UrlEntry[] entries = {TestSupport.store("Missing", LocalServer.url("/amazon/dp/M1")),
                TestSupport.store("NoPrice", LocalServer.url("/amazon/dp/N1"))};
        startApp();

        // The missing page and the page without a price must each end in ERR, with the error icon
        // in their row.
        for (int i = 0; i < 2; i++) {
            checkAndWait(entries[i]);
            assertEquals(ResultStatus.ERR, entries[i].getStatus());
            ImageView icon = (ImageView) row(i).findViewById(R.id.status_check);
            assertEquals(R.drawable.outline_error_black_18, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Both entries produce the same notification text, so the test waits for two matches.
        String text = string(R.string.ERR_OK_IF_SECTOR_CHANGED_amazon) + ": " + string(R.string.amazon_current_price_not_available);
        TestSupport.idleUntil(() -> notifications(text).length == 2);
    }

    @Test
    public void timerChecksOneDueEntryPerTickAndWifiOnlyEntriesOnWifi() {
        price("$5.00");
        // Thirteen hours back makes this entry due, while notDue was checked just now.
        Calendar longAgo = Calendar.getInstance();
        longAgo.add(Calendar.HOUR, -13);
        UrlEntry notDue = store("NotDue", PAGE, false, Calendar.getInstance());
        // Wi-Fi-only and never checked, so it is skipped while Wi-Fi is off.
        UrlEntry wifiOnly = store("WifiOnly", PAGE, true, null);
        UrlEntry due = store("Due", PAGE, false, longAgo);

        // The first start command makes the timer tick, and only the due entry is checked.
        ServiceController<CheckerService> service = Robolectric.buildService(CheckerService.class).create().startCommand(0, 1);
        waitChecked(due);
        assertEquals(ResultStatus.FAIL, due.getStatus());
        assertNull(wifiOnly.getStatus());

        ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, so the next tick may check the Wi-Fi-only entry.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A second start command, with a new start id, gives another tick.
        service.startCommand(0, 2);
        waitChecked(wifiOnly);
        // The entry checked just now is still not due, so it stays untouched.
        assertNull(notDue.getStatus());
    }

    @Test
    public void resultForAListWhoseViewIsGoneWaitsForItsReturn() {
        price("$10.00");
        UrlEntry entry = TestSupport.store("Kettle", LocalServer.url(PAGE));
        list = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
        FragmentManager fragments = list.getSupportFragmentManager();
        // As a pager does with a page it no longer shows: the view goes, the fragment stays
        fragments.beginTransaction().detach(fragments.getFragments().stream()
                .filter(f -> f instanceof UrlListFragment).findFirst().get()).commitNow();

        // The check still completes, with FAIL, although the list fragment has no view.
        checkAndWait(entry);
        assertEquals(ResultStatus.FAIL, entry.getStatus());
    }

    @Test
    public void leavingTheListWhileARowIconLoadsEndsQuietly() {
        // Tasks handed to AsyncTask are collected instead of run, so the test decides when the row
        // icon load runs.
        final List<Runnable> tasks = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        final ActivityController<ListUrlsActivity> screen = Robolectric.buildActivity(ListUrlsActivity.class);
        final boolean[] leaving = {false};
        // The first getId call after leaving is set destroys the screen once, in the middle of the
        // icon task.
        UrlEntry entry = new UrlEntry() {
            @Override
            public int getId() {
                // The user leaves the list while the icon file of this row is being read
                if (leaving[0]) {
                    leaving[0] = false;
                    screen.pause().stop().destroy();
                }
                return super.getId();
            }
        };
        entry.setName("Kettle");
        entry.setUrl(LocalServer.url(PAGE));
        entry.setDescription("127.0.0.1");
        entry.setMode(UrlEntry.ValidationMode.OK_IF_SECTOR_CHANGED);
        UrlChecker.getInstance().getStore().saveCheck(entry);
        // Setup builds the list, which queues the icon task for this row instead of running it.
        screen.setup();

        // Arms the teardown; the queued tasks then call getId and destroy the screen while they
        // run.
        leaving[0] = true;
        for (Runnable task : tasks) {
            task.run();
        }
        TestSupport.idle();
        // The test passes if the tasks finish without throwing and the screen ends destroyed.
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void tappingTheStatusIconChecksTheEntryAndUpdatesItsRow() {
        price("$10.00");
        TestSupport.store("Kettle", LocalServer.url(PAGE));
        startApp();
        final View row = row(0);
        // Before any check, the row shows the price-not-available text.
        assertEquals(string(R.string.amazon_current_price_not_available), price(row));

        // Tapping the status icon starts a check, and the same row view updates in place once the
        // price arrives.
        row.findViewById(R.id.status_check).performClick();
        TestSupport.idleUntil(() -> "$10.00".equals(price(row)));
        // The last-checked text no longer shows the --- placeholder.
        assertTrue(!"---".equals(((TextView) row.findViewById(R.id.url_last_checked)).getText().toString()));
    }
}

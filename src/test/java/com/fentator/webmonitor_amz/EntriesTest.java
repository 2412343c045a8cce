/*
 * Tests the list and edit screens through their views. They cover adding from the floating button,
 * validation toasts, the five-entry limit and its buy dialog, editing, cloning, deleting with
 * stored files, and confirmed removal from a row. They also cover search filtering, pausing checks
 * and opening a URL in the browser. Screens are built with Robolectric, fields are filled by
 * setting text, and buttons and toolbar menu items are clicked, after which idle runs pending
 * work. Results are read back from the database after clearing the store's cache, and from the
 * intents, toasts and dialogs recorded through shadows.
 */
package com.fentator.webmonitor_amz;

import static com.fentator.webmonitor_amz.TestSupport.app;
import static com.fentator.webmonitor_amz.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.fentator.contentExtractor.ContentExtractor;
import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.data.CheckDatabase;
import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The list and edit screens' jobs: add, cap, edit, clone, delete, search, pause, browser. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
    /**
     * A URL of the accepted form; the tests below show that a URL without its first path segment
     * is rejected as invalid.
     */
    private static final String K1 = "http://127.0.0.1/amazon/dp/K1";
    /**
     * Controller of the list screen opened by openList, kept so tests can restart or recreate it.
     */
    private ActivityController<ListUrlsActivity> list;

    @Before
    public void setUp() {
        LocalServer.reset();
        TestSupport.grantAll();
    }

    @Test
    public void fabAddsEntryThatIsCheckedAndListed() {
        ListUrlsActivity screen = openList();
        click(screen, R.id.add_check);
        // The list is paused and stopped, as while the edit screen is in front, and restarted at
        // the end to show the new row.
        list.pause().stop();
        EditURLsActivity edit = open(nextActivity());
        type(edit, R.id.store_url, LocalServer.url("/amazon/dp/N1"));
        type(edit, R.id.check_name, "Kettle");
        // With the period-type spinner at index 1, two gives 120 minutes, so that index is hours.
        type(edit, R.id.check_period, "2");
        ((Spinner) edit.findViewById(R.id.check_period_type)).setSelection(1);
        ((Switch) edit.findViewById(R.id.check_wifi_period)).setChecked(false);
        click(edit, R.id.save_check);

        assertTrue(edit.isFinishing());
        // The saved entry gets id 1 and is checked right after saving; waiting keeps that check
        // from changing the entry later.
        awaitCheck(store().getCheck(1));
        UrlEntry saved = reloaded().get(0);
        assertEquals(1, saved.getId());
        assertEquals("Kettle", saved.getName());
        assertEquals(LocalServer.url("/amazon/dp/N1"), saved.getUrl());
        assertEquals(120, saved.getIntervalMinutes());
        assertFalse(saved.isWifiOnly());
        list.restart().resume();
        assertEquals("Kettle", rowText(screen, 0, R.id.url_check_name));
    }

    @Test
    public void invalidUrlAndEmptyNameAreNamedInToastAndScreenStays() {
        EditURLsActivity edit = open(new Intent(app(), EditURLsActivity.class));
        // The URL lacks the accepted path and the name is empty, so both field labels appear in
        // one toast, joined by a semicolon.
        type(edit, R.id.store_url, "http://127.0.0.1/dp/X");
        click(edit, R.id.save_check);

        assertEquals("Please check these fields: URL; Name", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertTrue(reloaded().isEmpty());
    }

    @Test
    public void periodThatIsNotANumberIsNamedInToastOnSaveAndClone() {
        EditURLsActivity edit = edit(TestSupport.store("Kettle", K1));
        // An empty period is not a number.
        type(edit, R.id.check_period, "");
        click(edit, R.id.save_check);
        assertEquals("Please check these fields: Check every", ShadowToast.getTextOfLatestToast());
        // The stored interval stays at 720 minutes, twelve hours, because the save was refused.
        assertEquals(720, store().getCheck(1).getIntervalMinutes());
        menu(edit, R.id.clone_check);
        // Clone checks the same field and shows a second toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please check these fields: Check every", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(1, reloaded().size());
    }

    @Test
    public void fiveEntriesCapAddCloneAndSaveAsNewAndBuyOpensStore() {
        // Five stored entries reach the cap, so the floating button, clone and save as new each
        // show the limit dialog instead.
        for (int i = 0; i < 5; i++) {
            TestSupport.store("E" + i, "http://127.0.0.1/amazon/dp/E" + i);
        }
        click(openList(), R.id.add_check);
        buyFromLimitDialog();
        EditURLsActivity edit = edit(store().getCheck(1));
        menu(edit, R.id.clone_check);
        buyFromLimitDialog();
        edit = open(new Intent(app(), EditURLsActivity.class));
        type(edit, R.id.store_url, "http://127.0.0.1/amazon/dp/N");
        type(edit, R.id.check_name, "New");
        click(edit, R.id.save_check);
        buyFromLimitDialog();
        // The refused save leaves the screen open and the count at five.
        assertFalse(edit.isFinishing());
        assertEquals(5, reloaded().size());
    }

    @Test
    public void rowOpensFilledFormAndSaveUpdatesSameId() {
        UrlEntry entry = TestSupport.entry("Kettle", K1);
        // Two days in minutes; the form shows it as 2 with the spinner at index 2.
        entry.setIntervalMinutes(2 * 24 * 60);
        entry.setWifiOnly(false);
        entry.setLastChecked(Calendar.getInstance());
        entry.setStatus(UrlEntry.ResultStatus.FAIL);
        store().saveCheck(entry);
        ListView rows = rows(openList());
        // Tapping the row and tapping its edit button both start the edit screen; the first intent
        // is kept and opened below.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent tapped = nextActivity();
        rows.getChildAt(0).findViewById(R.id.edit_check).performClick();
        // The edit button passes the entry id as a string extra.
        assertEquals("1", nextActivity().getStringExtra("PARAM_CHECK_ID"));

        EditURLsActivity edit = open(tapped);
        assertEquals("Kettle", text(edit, R.id.check_name));
        assertEquals(entry.getUrl(), text(edit, R.id.store_url));
        assertEquals("2", text(edit, R.id.check_period));
        assertEquals(2, ((Spinner) edit.findViewById(R.id.check_period_type)).getSelectedItemPosition());
        assertFalse(((Switch) edit.findViewById(R.id.check_wifi_period)).isChecked());
        assertEquals(entry.formatLastChecked(), text(edit, R.id.check_last_validated));
        // The FAIL status set above reads as Price unchanged on the form.
        assertEquals("Price unchanged", text(edit, R.id.check_last_result));
        type(edit, R.id.check_name, "Kettle 2");
        click(edit, R.id.save_check);

        assertTrue(edit.isFinishing());
        // Saving starts a check of the entry, and waiting lets it finish.
        awaitCheck(entry);
        List<UrlEntry> all = reloaded();
        assertEquals(1, all.size());
        // The id stays 1, so saving updated the entry instead of adding one.
        assertEquals(1, all.get(0).getId());
        assertEquals("Kettle 2", all.get(0).getName());
    }

    @Test
    public void cloneStoresCopyWithNewIdAndKeepsOriginal() {
        UrlEntry original = TestSupport.store("Kettle", K1);
        EditURLsActivity edit = edit(original);
        type(edit, R.id.check_name, "Kettle copy");
        // Clone saves the form, with its edited name, as a new entry and leaves the stored
        // original unchanged.
        menu(edit, R.id.clone_check);

        assertTrue(edit.isFinishing());
        awaitCheck(store().getCheck(2));
        // The in-memory original object is not changed by the edited form.
        assertEquals("Kettle", original.getName());
        assertEquals(2, reloaded().size());
        assertEquals("Kettle", store().getCheck(1).getName());
        assertEquals("Kettle copy", store().getCheck(2).getName());
        assertEquals(original.getUrl(), store().getCheck(2).getUrl());
    }

    @Test
    public void deleteFromEditMenuRemovesEntryAndStoredFiles() throws Exception {
        UrlEntry entry = TestSupport.store("Kettle", K1);
        // The entry's working directory under external storage gets two files that deleting the
        // entry must remove.
        File dir = new File(Environment.getExternalStorageDirectory(),
                ContentExtractor.getContentExtractor(app()).getWorkingDirectory(app(), entry));
        dir.mkdirs();
        for (String name : new String[]{"1.html", "1.txt"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        EditURLsActivity edit = edit(entry);
        menu(edit, R.id.delete_check);
        // The confirmation message names the entry, and the positive button confirms.
        assertEquals("Delete Kettle?", answer(AlertDialog.BUTTON_POSITIVE).toString());

        assertTrue(edit.isFinishing());
        assertTrue(reloaded().isEmpty());
        // The directory itself remains but is empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void rowRemoveButtonDeletesOnlyAfterConfirming() {
        TestSupport.store("Kettle", K1);
        ListUrlsActivity screen = openList();
        rows(screen).getChildAt(0).findViewById(R.id.remove_check).performClick();
        // The negative button cancels and leaves the entry in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, reloaded().size());

        rows(screen).getChildAt(0).findViewById(R.id.remove_check).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(reloaded().isEmpty());
        // With no rows left, the empty-list layout is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_validations_layout).getVisibility());
    }

    @Test
    public void typingInSearchViewFiltersRows() {
        TestSupport.store("Kettle", K1);
        TestSupport.store("Toaster", "http://127.0.0.1/amazon/dp/T1");
        ListUrlsActivity screen = openList();
        // The search item is picked through the toolbar menu, and a query is then typed into its
        // view.
        MenuItem search = menu(screen, R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("toa", false);

        // Filtering completes asynchronously, so the test waits for the adapter count.
        TestSupport.idleUntil(() -> rows(screen).getAdapter().getCount() == 1);
        assertEquals("Toaster", rowText(screen, 0, R.id.url_check_name));

        // Recreating the screen builds a new menu and search view, and the filter must still work
        // on the new instance.
        list.recreate();
        ListUrlsActivity recreated = list.get();
        ((SearchView) menu(recreated, R.id.action_search).getActionView()).setQuery("kett", false);
        TestSupport.idleUntil(() -> rows(recreated).getAdapter().getCount() == 1);
        assertEquals("Kettle", rowText(recreated, 0, R.id.url_check_name));
    }

    @Test
    public void playPauseFlipsSettingRestartsServiceAndUpdatesItem() {
        ListUrlsActivity screen = openList();
        // The list screen starts the checker service when it opens.
        assertTrue(shadowOf(app()).getNextStartedService() != null);
        MenuItem item = menu(screen, R.id.play_pause_check);
        // The first press turns checking off.
        assertFalse(AppSettings.getInstance().isCheckingEnabled());
        assertPlayPause(item, "Resume checking", android.R.drawable.ic_media_play, "Checking is paused");

        // The second press turns checking back on.
        menu(screen, R.id.play_pause_check);
        assertTrue(AppSettings.getInstance().isCheckingEnabled());
        assertPlayPause(item, "Pause checking", android.R.drawable.ic_media_pause, "Checking is on");
    }

    @Test
    public void openInBrowserViewsTypedUrlOrToastsInvalidOne() {
        EditURLsActivity edit = open(new Intent(app(), EditURLsActivity.class));
        type(edit, R.id.store_url, "http://127.0.0.1/dp/X");
        click(edit, R.id.open_in_browser);
        // An invalid URL gives a toast and starts no activity.
        assertEquals("The URL is not valid", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());

        type(edit, R.id.store_url, K1);
        click(edit, R.id.open_in_browser);
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(K1, view.getDataString());
    }

    private static void assertPlayPause(MenuItem item, String title, int icon, String toast) {
        assertEquals(title, item.getTitle().toString());
        assertEquals(icon, shadowOf(item.getIcon()).getCreatedFromResId());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Each flip stops the checker service and starts it again.
        assertTrue(shadowOf(app()).getNextStoppedService() != null);
        assertTrue(shadowOf(app()).getNextStartedService() != null);
    }

    /** Picks the item through the menu that the activity built in its action bar. */
    private static MenuItem menu(Activity activity, int id) {
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        // Fails if the item is hidden, since a user could not pick it.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        idle();
        // Returns the item after the action, so its new title and icon can be checked.
        return menu.findItem(id);
    }

    /** The limit dialog is up instead of the job; its buy button opens the paid app's store page. */
    private static void buyFromLimitDialog() {
        // The dialog's message must be the limit text, and its negative button is the one that
        // buys.
        assertEquals(app().getString(R.string.limit_exceeded), answer(AlertDialog.BUTTON_NEGATIVE).toString());
        Intent store = nextActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fentator.webmonitor_amzpaid", store.getDataString());
        // The buy button started only that one activity.
        assertNull(nextActivity());
    }

    /** Presses a button of the dialog on screen, which closes it; returns the dialog's message. */
    private static CharSequence answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
        // Checks that the button closed the dialog.
        assertFalse(dialog.isShowing());
        return shadowOf(dialog).getMessage();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListUrlsActivity openList() {
        list = Robolectric.buildActivity(ListUrlsActivity.class).setup();
        return list.get();
    }

    private static EditURLsActivity open(Intent intent) {
        return Robolectric.buildActivity(EditURLsActivity.class, intent).setup().get();
    }

    private static EditURLsActivity edit(UrlEntry entry) {
        // The edit screen loads the entry whose id is passed in PARAM_CHECK_ID as a string.
        return open(new Intent(app(), EditURLsActivity.class).putExtra("PARAM_CHECK_ID", String.valueOf(entry.getId())));
    }

    private static Intent nextActivity() {
        // Takes the next started activity from the application's shadow, so each call returns a
        // new one, or null when none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // Runs pending work after the click so its results can be checked.
        activity.findViewById(id).performClick();
        idle();
    }

    private static ListView rows(Activity screen) {
        return (ListView) screen.findViewById(R.id.check_url_list);
    }

    private static String rowText(Activity screen, int position, int id) {
        ListView rows = rows(screen);
        // Builds a new row view from the adapter instead of reading a recycled child.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static CheckDatabase store() {
        return UrlChecker.getInstance().getStore();
    }

    /** The entries as read back from the database, not from the store's cache. */
    private static List<UrlEntry> reloaded() {
        // Resets the store's lastId and clears its checkCache through TestApp, so loadChecks reads
        // from the database.
        TestApp.set("com.fentator.webmonitor_amz.data.CheckDatabase", "lastId", 0);
        ((Map<?, ?>) TestApp.get("com.fentator.webmonitor_amz.data.CheckDatabase", "checkCache")).clear();
        return store().loadChecks();
    }

    /** Waits for the check that a save starts, so it cannot touch the entry later. */
    private static void awaitCheck(final UrlEntry entry) {
        TestSupport.idleUntil(() -> entry.getStatus() != null && !entry.isChecking());
    }
}

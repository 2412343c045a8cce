/*
 * Tests that the list screen shows a feedback poll when it resumes, and that each answer is
 * honored. Each test builds the list screen with Robolectric and drives the latest AlertDialog
 * through the private helpers. It then inspects the default shared preferences and the intents the
 * activity starts. Poll state lives in preferences under keys built from the poll id: the
 * last-asked time, the dont-ask flag and the rated flag. Tests set those keys before building or
 * resuming the screen to choose which poll, if any, appears.
 */
package co.com.fentator.commons.polls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fentator.webmonitor_amz.ListUrlsActivity;
import com.fentator.webmonitor_amz.LocalServer;
import com.fentator.webmonitor_amz.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J15: polls from the shipped polls-2.json, shown by the list screen on resume. */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {
    /**
     * One hour in milliseconds; lastAsked subtracts multiples of it from the current time to age a
     * poll.
     */
    private static final long HOUR = 3600000L;
    /**
     * Kept so resumeShowsDialog can pause and resume the same screen; only tests that use that
     * helper set it.
     */
    private ActivityController<ListUrlsActivity> controller;

    @Before
    public void setUp() {
        LocalServer.reset();
        TestSupport.grantAll();
    }

    @Test
    public void resumeShowsPollUntilAskLaterLapseAndDontAskAgain() {
        // Marks the feedback poll as never to be asked, which leaves rate-app as the poll this
        // screen shows.
        prefs().edit().putBoolean("feedback.dont.ask", true).commit();
        controller = Robolectric.buildActivity(ListUrlsActivity.class).setup();
        AlertDialog dialog = shownDialog();
        assertEquals("Enjoying the price monitor?", shadowOf(dialog).getTitle().toString());
        assertEquals("Rate it", ((TextView) options(dialog).getChildAt(0)).getText().toString());
        assertEquals("No, thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEUTRAL); // "Later": ask-later, lapse 7 days

        // Three hours since the last ask is past the two-hour gap between polls but inside the
        // seven-day ask-later lapse, so resuming shows nothing.
        lastAsked("rate-app", 3 * HOUR);
        assertFalse(resumeShowsDialog());
        // Eight days is past the seven-day lapse, so the poll comes back.
        lastAsked("rate-app", 8 * 24 * HOUR);
        assertTrue(resumeShowsDialog());
        click(shownDialog(), AlertDialog.BUTTON_NEGATIVE); // dont-ask-again
        // After dont-ask-again, even 300 days of age does not bring the poll back.
        lastAsked("rate-app", 300 * 24 * HOUR);
        assertFalse(resumeShowsDialog());
    }

    @Test
    public void actionsOpenUrlStoreAndEmail() {
        // Silences rate-app so the feedback poll, whose message is checked below, is the one
        // shown.
        prefs().edit().putBoolean("rate-app.dont.ask", true).commit();
        ListUrlsActivity activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
        AlertDialog dialog = shownDialog();
        assertEquals("Pick one, or tell us later.", shadowOf(dialog).getMessage().toString());
        // Choosing this option both marks the feedback poll as rated and starts a view of the help
        // page.
        clickOption(dialog, 1); // open-url
        assertTrue(prefs().getBoolean("feedback.rated", false));
        assertEquals("https://example.com/webmonitor/help", shadowOf(activity).getNextStartedActivity().getDataString());

        // showPollDialog shows the named poll at once, without the resume timing, so each option
        // can be tried in turn.
        PollsManager.showPollDialog(activity, "feedback");
        clickOption(shownDialog(), 2); // playstore with its package
        assertEquals("market://details?id=com.fentator.webmonitor_amzpaid", shadowOf(activity).getNextStartedActivity().getDataString());
        PollsManager.showPollDialog(activity, "rate-app");
        clickOption(shownDialog(), 0); // "Rate it": playstore, no package: the app's own, and asked no more
        assertEquals("market://details?id=com.fentator.webmonitor_amz", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs().getBoolean("rate-app.rated", false));

        PollsManager.showPollDialog(activity, "feedback");
        clickOption(shownDialog(), 0); // email: its dialog, then the chooser
        // The email option opens a second dialog first; only its positive button starts the
        // chooser.
        AlertDialog email = shownDialog();
        assertEquals("Report a problem", shadowOf(email).getTitle().toString());
        click(email, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report a problem - Web Monitor", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void nothingShowsWithinTwoHoursOfLastPoll() {
        // One hour since the last poll is inside the two-hour gap, so the new screen shows no
        // dialog.
        lastAsked("rate-app", HOUR);
        controller = Robolectric.buildActivity(ListUrlsActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Aging the same key to three hours lets the next resume show a poll, whose title is not
        // the rate-app title seen in the first test.
        lastAsked("rate-app", 3 * HOUR);
        assertTrue(resumeShowsDialog());
        assertEquals("How can we make it better?", shadowOf(shownDialog()).getTitle().toString());
    }

    @Test
    public void pollForOtherAppsIsNotShown() {
        // Single quotes keep the JSON readable here; they are swapped for double quotes before the
        // model is stored.
        String text = "{'object-type': 'co.com.fentator.commons.polls.Translatable', 'texts': {'en': 'T'}}";
        // Writes a model with one poll under the preference key for the polls file's cached model;
        // its appsRegex is expected not to match this app, so the screen shows nothing.
        prefs().edit().putString("polls.polls-2.json.json.model", ("{'object-type': 'co.com.fentator.commons.polls.PollsModel',"
                + " 'polls': [{'object-type': 'co.com.fentator.commons.polls.Poll', 'id': 'other', 'lapse': 1,"
                + " 'appsRegex': 'com.fentator.webmonitor', 'title': " + text + "}]}").replace('\'', '"')).commit();
        Robolectric.buildActivity(ListUrlsActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Pauses and resumes the stored screen, runs pending work, and reports whether the latest
     * dialog is showing; an earlier dialog that was dismissed counts as not shown.
     */
    private boolean resumeShowsDialog() {
        controller.pause().resume();
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Runs pending work, then fails the test unless the latest dialog is on screen.
     */
    private static AlertDialog shownDialog() {
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Lets the work started by the click finish before the test checks its results.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    /**
     * Clicks the option as a list item, passing the position also as the item id.
     */
    private static void clickOption(AlertDialog dialog, int position) {
        ListView list = options(dialog);
        list.performItemClick(list.getChildAt(position), position, position);
        TestSupport.idle();
    }

    /**
     * The poll's options are a ListView, the first child of the dialog's custom view container.
     */
    private static ListView options(AlertDialog dialog) {
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /**
     * Ages a poll by storing a last-asked time ago milliseconds in the past; for example, 3 * HOUR
     * stores now minus 10,800,000.
     */
    private static void lastAsked(String poll, long ago) {
        prefs().edit().putLong(poll + ".last.asked", System.currentTimeMillis() - ago).commit();
    }

    /**
     * Polls keep their state in the app's default shared preferences.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }
}

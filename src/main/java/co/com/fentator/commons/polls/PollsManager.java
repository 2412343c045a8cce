/*
 * Decides whether to show a configured poll dialog, and stores the user's answer separately for
 * each poll. The check and show methods first call validateAndInitModel, which creates the shared
 * static settings and loads the poll model from JSON once; later calls reuse them. shouldShowPoll
 * applies three gates in turn: the stored don't-ask and selected flags, the time since the poll
 * was last asked compared with its lapse in days, and a regex on the package name. showPollDialog
 * builds a RatingDialogBuilder dialog from the poll's translated texts. Each button or list choice
 * goes to processChoosenOption, which either updates stored flags or opens a URL, a store page or
 * an email confirmation dialog.
 */
package co.com.fentator.commons.polls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import co.com.fentator.commons.models.JsonModelReader;
import co.com.fentator.commons.utils.GuiUtils;
import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.SettingsManager;
import co.com.fentator.commons.utils.StoragePaths;
import co.com.fentator.commons.utils.dialogs.RatingDialogBuilder;
import co.com.fentator.commons.utils.dialogs.RatingDialogListener;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PollsManager {
    private static final String TAG = "PollsManager";
    private static Dialog currentRatingDialog = null;
    private static AlertDialog emailDialog;
    private static PollsSettings settings;
    private static JsonModelReader jsonModelManager;

    /**
     * True once the poll was dismissed for good ("<id>.dont.ask") or a list option was chosen
     * ("<id>.rated").
     */
    public static boolean doNotShowAnymore(Context ctx, String pollId) {
        validateAndInitModel(ctx);
        if (settings.isDontAsk(pollId) || settings.isPollSelected(pollId))
            return true;
        return false;
    }

    /**
     * Stops at the first poll that passes shouldShowPoll; an empty poll list yields false.
     */
    public static boolean shouldShowAnyPoll(Context ctx) {
        validateAndInitModel(ctx);
        for (Poll p : getModel().getPolls())
            if (shouldShowPoll(ctx, p.getId()))
                return true;
        return false;
    }

    public static boolean shouldShowPoll(Context ctx, String pollId) {
        validateAndInitModel(ctx);
        if (doNotShowAnymore(ctx, pollId))
            return false;
        // The poll must exist in the loaded model, since its lapse and regex are read straight
        // from it.
        Poll p = getModel().getPoll(pollId);
        // When no time is stored, getLastAsked returns the first install time, so a new poll's
        // lapse counts from install. Example: a lapse of 3 gives 259,200,000 ms; if the poll was
        // asked one day ago, 86,400,000 is below that, so the poll stays hidden.
        long lastAsk = settings.getLastAsked(pollId);
        long lapse = TimeUnit.DAYS.toMillis(p.getLapseInt());
        if (System.currentTimeMillis() - lastAsk < lapse)
            return false;
        // A null regex means no package restriction; String.matches must match the whole package
        // name.
        String regex = p.getAppsRegex();
        if (regex != null && !ctx.getPackageName().matches(regex))
            return false;
        return true;
    }

    public static void validateAndShowPoll(Activity activity, String pollId) {
        validateAndInitModel(activity);
        if (shouldShowPoll(activity, pollId))
            showPollDialog(activity, pollId);
    }

    /**
     * Unlike validateAndShowPoll, this adds a two-hour gap after any poll was last asked, and it
     * shows at most one poll: the first eligible one in model order.
     */
    public static void validateAndShowPolls(Activity activity) {
        validateAndInitModel(activity);
        long lastDate = getLastPollShownDate();
        long gapTime = TimeUnit.HOURS.toMillis(2);
        if ((System.currentTimeMillis() - lastDate) < gapTime) {
            return;
        }
        for (Poll p : getModel().getPolls())
            if (shouldShowPoll(activity, p.getId())) {
                showPollDialog(activity, p.getId());
                return;
            }
    }

    /**
     * Takes the latest lastAsked over all polls, so a recent answer to any poll blocks the others.
     * With nothing stored, this is the value getFirstInstallTime returns. An empty list gives 0.
     */
    private static long getLastPollShownDate() {
        long ret = 0;
        for (Poll p : getModel().getPolls()) {
            long last = settings.getLastAsked(p.getId());
            if (last > ret)
                ret = last;
        }
        return ret;
    }

    public static void showPollDialog(final Activity activity, final String pollId) {
        validateAndInitModel(activity);
        // Dismisses any earlier poll dialog before replacing the reference; on the first call the
        // field is null and the exception is ignored.
        try {
            currentRatingDialog.dismiss();
        }
        catch (Exception e) {
            // Nothing
        }

        RatingDialogBuilder builder = new RatingDialogBuilder(activity);

        // The lowercased language code, such as "es", selects the translation of every text below.
        String lang = Locale.getDefault().getLanguage().toLowerCase();

        final Poll pollInfo = getModel().getPoll(pollId);
        Translatable title = pollInfo.getTitle();
        Translatable description = pollInfo.getDescription();
        List<String> options = pollInfo.getOptionsTitles(lang);
        final PollOption ok = pollInfo.getOkOption();
        final PollOption no = pollInfo.getNoOption();
        final PollOption neutral = pollInfo.getNeutralOption();

        builder.setTitle(title.getText(lang));
        if (description != null)
            builder.setMessage(description.getText(lang));
        // A non-empty title list adds selectable options to the dialog.
        if (options.size() > 0)
            builder.setOptions(options);
        if (ok != null)
            builder.setOkButton(ok.getText(lang));
        if (no != null)
            builder.setNoButton(no.getText(lang));
        if (neutral != null)
            builder.setNeutralButton(neutral.getText(lang));

        currentRatingDialog = builder
                .build(new RatingDialogListener() {
                    @Override
                    public void onOK(List<String> selectedOptions) {
                        processChoosenOption(activity, pollId, ok);
                    }

                    @Override
                    public void onNeutral(List<String> selectedOptions) {
                        processChoosenOption(activity, pollId, neutral);
                    }

                    @Override
                    public void onNO(List<String> selectedOptions) {
                        processChoosenOption(activity, pollId, no);
                    }

                    @Override
                    public void onChoiceSelected(int position,
                            List<String> selectedOptions) {
                        // The position indexes getOptions() directly, so getOptionsTitles must
                        // return titles in the same order as the options.
                        PollOption choosenOption = pollInfo.getOptions().get(
                                position);
                        processChoosenOption(activity, pollId, choosenOption);

                        // This runs after processChoosenOption, so even an "ask-later" list option
                        // ends with the selected flag set to true, and shouldShowPoll then hides
                        // the poll permanently.
                        settings.setPollSelected(pollId, true);
                        try {
                            currentRatingDialog.dismiss();
                        }
                        catch (Exception e) {
                            // Nothing
                        }
                    }
                });
        currentRatingDialog.show();

    }

    /**
     * Dispatches on the option's action string. Only the first two actions change stored settings.
     * "open-url", "playstore" and "email" leave the timestamps as they were, and an unknown action
     * does nothing.
     */
    private static void processChoosenOption(Activity activity, String pollId, PollOption option) {
        if (option.getAction().equals("ask-later")) {
            // Clears both flags and restarts the lapse from now, so the poll can return after its
            // lapse.
            settings.setDontAsk(pollId, false);
            settings.setPollSelected(pollId, false);
            settings.setLastAsked(pollId, System.currentTimeMillis());
            return;
        }

        if (option.getAction().equals("dont-ask-again")) {
            // The timestamp is still updated, and it feeds the two-hour gap in
            // validateAndShowPolls even though this poll is now excluded.
            settings.setLastAsked(pollId, System.currentTimeMillis());
            settings.setDontAsk(pollId, true);
            return;
        }

        if (option.getAction().equals("open-url")) {
            openBrowser(activity, option);
            return;
        }

        if (option.getAction().equals("playstore")) {
            openInPlaystore(activity, option);
            return;
        }

        if (option.getAction().equals("email")) {
            showEmailDialog(activity, option);
            return;
        }
    }

    private static void openBrowser(Context ctx, PollOption option) {
        Map<String, Translatable> params = option.getActionParameters();
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        // "address" is a Translatable, so the opened URL can differ by language.
        GuiUtils.openUrl(ctx, params.get("address").getText(lang));
    }

    private static void openInPlaystore(Context ctx, PollOption option) {
        Map<String, Translatable> params = option.getActionParameters();
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        Translatable t = params.get("playstore.package");
        // Without a "playstore.package" parameter, the store page of the running app's own package
        // is opened.
        String pkgId = t != null ? t.getText(lang) : ctx.getPackageName();
        
        GuiUtils.openMarketPage(ctx, pkgId);
    }

    /**
     * Builds a confirmation dialog from the option's "mail.dialog.*" parameters; only OK acts, and
     * the other callbacks are empty.
     */
    private static void showEmailDialog(final Activity ctx,
            final PollOption option) {
        final String lang = Locale.getDefault().getLanguage().toLowerCase();
        final Map<String, Translatable> params = option.getActionParameters();
        RatingDialogBuilder builder = new RatingDialogBuilder(ctx);
        builder.setTitle(params.get("mail.dialog.title").getText(lang));
        builder.setMessage(params.get("mail.dialog.message").getText(lang));
        builder.setOkButton(params.get("mail.dialog.ok").getText(lang));
        builder.setNoButton(params.get("mail.dialog.no").getText(lang));
        // Same pattern as the poll dialog: on first use emailDialog is null, and the thrown
        // exception is ignored.
        try {
            emailDialog.dismiss();
        }
        catch (Exception e) {
            // Nothing
        }
        emailDialog = builder.build(new RatingDialogListener() {

            @Override
            public void onOK(List<String> selectedOptions) {
                // The subject is "mail.send.title" used as a format string with the option's text
                // and the app name as arguments. For example, "Feedback: %s (%s)" with "Bad" and
                // "MyApp" gives "Feedback: Bad (MyApp)".
                GuiUtils.shareByEmail(ctx, params.get("mail.send.to")
                        .getText(lang),
                        String.format(params.get("mail.send.title")
                                .getText(lang), option.getText(lang),
                                StoragePaths.getAppName(ctx)),
                        params.get("mail.send.message").getText(lang));
            }

            @Override
            public void onNeutral(List<String> selectedOptions) {
                // Nothing
            }

            @Override
            public void onNO(List<String> selectedOptions) {
                // Nothing
            }

            @Override
            public void onChoiceSelected(int position,
                    List<String> selectedOptions) {
                // Nothing
            }
        });
        emailDialog.show();
    }

    /**
     * Synchronized so that concurrent first calls do not create two readers. The guard checks only
     * jsonModelManager. If the reader constructor throws, the error is logged, the field stays
     * null, and the next call recreates settings and tries again.
     */
    private synchronized static void validateAndInitModel(Context ctx) {
        if (jsonModelManager != null)
            return;
        settings = new PollsSettings(ctx);
        try {
            jsonModelManager = new JsonModelReader(ctx, "polls", "polls-2.json");
        }
        catch (Exception e) {
            LogUtils.logError(TAG, "ERROR", e);
        }
    }

    /**
     * Works only after validateAndInitModel has loaded the reader successfully.
     */
    public static PollsModel getModel() {
        return (PollsModel) jsonModelManager.getModel();
    }

    /**
     * Keeps three preferences per poll, each key prefixed with the poll id: ".dont.ask", ".rated"
     * (the selected flag) and ".last.asked".
     */
    private static class PollsSettings extends SettingsManager {
        protected PollsSettings(Context ctx) {
            super(ctx);
        }

        public boolean isDontAsk(String id) {
            return prefs.getBoolean(id + ".dont.ask", false);
        }

        public void setDontAsk(String id, boolean value) {
            setCfgBool(id + ".dont.ask", value);
        }

        public boolean isPollSelected(String id) {
            return prefs.getBoolean(id + ".rated", false);
        }

        public void setPollSelected(String id, boolean value) {
            setCfgBool(id + ".rated", value);
        }

        public long getLastAsked(String id) {
            long firstInstallTime = getFirstInstallTime();
            return prefs.getLong(id + ".last.asked", firstInstallTime);
        }

        public void setLastAsked(String id, long value) {
            setCfgLong(id + ".last.asked", value);
        }
    }
}

/*
 * Screen for creating, editing, cloning and deleting one monitored URL entry. handleIntent turns
 * the incoming intent (a stored id, a bare URL, or a request to show stored content) into the
 * shared check field and fills the form from it. validationType holds the chosen mode and is kept
 * in step by the type spinner's listener. On save or clone, saveCheck copies every form field into
 * check, isDataValid decides whether it is persisted, and the entry is stored, checked at once
 * through UrlChecker, and the screen closes. Free builds cap new entries at five and load ads,
 * offering an interstitial when the content dialog closes.
 */
package com.fentator.webmonitor_amz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.com.fentator.commons.adds.ActivityAdsLoader;
import co.com.fentator.commons.utils.GuiUtils;
import co.com.fentator.commons.utils.LogUtils;

import com.fentator.contentExtractor.ContentExtractor;
import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.fragments.ContentDialogFragment;
import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.utils.HttpUtils;
import com.fentator.webmonitor_amz.utils.NotificationHelper;
import com.fentator.webmonitor_amz.utils.UiHelper;

public class EditURLsActivity extends AppCompatActivity {
    private static String TAG = "EditURLsActivity";
    /**
     * Dialog currently on screen, kept so that opening a new one can dismiss it first.
     */
    private ContentDialogFragment contentDialog;
    /**
     * Null in paid builds; onCreate creates it only for free builds.
     */
    private ActivityAdsLoader adsLoader;
    /**
     * Entry being edited, shared by every handler here. It is null while a new entry is being
     * created, until saveCheck builds one.
     */
    private UrlEntry check;
    /**
     * Mode that saveCheck writes into check. The spinner listener sets it from the selected
     * position, and handleIntent sets it from the entry or the build default.
     */
    private UrlEntry.ValidationMode validationType;

    /**
     * Default handler that was in place when this instance was built; the handler below hands
     * every exception on to it, and onDestroy puts it back.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Installs the handler as the process-wide default for all threads each time an instance is
     * built, keeping the earlier default, such as the application's, as previousHandler.
     */
    public EditURLsActivity() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    /**
     * Logs the throwable, offers the error log for sharing, closes this screen, then hands the
     * throwable on to the previous default handler.
     */
    public Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            LogUtils.logError(TAG, "Uncaugth exception in activity.", throwable);
            GuiUtils.shareErrorLog(EditURLsActivity.this);
            finish();
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    };

    /**
     * Puts the previous default handler back, unless a later screen has replaced this one's, so
     * that the process no longer holds this destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    /**
     * Builds a new dialog with the stored HTML of check, dismissing any earlier dialog first so
     * that two never stack. Requires check to be non-null.
     */
    private void showContentDialog() {
        if (contentDialog != null) {
            contentDialog.dismiss();
        }
        contentDialog = new ContentDialogFragment();
        Bundle params = new Bundle();
        ContentExtractor extractor = ContentExtractor.getContentExtractor(this);
        String html = extractor.getCurrentHtml(this, check);
        String regex = extractor.getCurrentValidationText(this, check);

        // The URL is always passed, but PARAM_CONTENT is left out when no HTML is stored.
        params.putString("PARAM_URL", check.getUrl());
        if (html != null) {
            params.putString("PARAM_CONTENT", html);
        }

        // Highlight text is sent only in regex mode; other modes send no PARAM_HIGHLIGHT.
        if (regex != null && check.getMode() == UrlEntry.ValidationMode.OK_IF_REGEXP) {
            params.putString("PARAM_HIGHLIGHT", regex);
        }

        contentDialog.setArguments(params);
        contentDialog.setListener(
                new ContentDialogFragment.DismissListener() {
                    @Override
                    public void onDismissed() {
                        // Both guards are needed: adsLoader is null in paid builds, and only free
                        // builds may show an interstitial after the dialog closes.
                        if (adsLoader != null && !UiHelper.isPaidBuild()) {
                            adsLoader.checkAndShowInterstitial();
                        }
                    }
                });

        contentDialog.show(getFragmentManager(), null);
    }

    /**
     * When the activity is reused, the new intent runs handleIntent again, which replaces check
     * and refills the form.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Returns null when the intent has no extras or lacks the key, so callers test for absence
     * with a null check.
     */
    private Object getExtra(Intent intent, String key) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        } else {
            return extras.get(key);
        }
    }

    /**
     * Spinners and switch defaults are set up before handleIntent, which then overrides them from
     * an existing entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_urls_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Spinner spinner = (Spinner) findViewById(R.id.store_validation_type);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.validation_types_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The position is mapped to a mode by NotificationHelper.getMode. The validation
        // string and its label are hidden for OK_IF_CHANGED and in Amazon builds, where
        // handleIntent hides them, and shown for every other mode.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                validationType = NotificationHelper.getMode(position);

                LogUtils.debug(TAG, "Selected type "+validationType+" from position "+position);
                int visibility = validationType == UrlEntry.ValidationMode.OK_IF_CHANGED || UiHelper.isAmazonBuild() ? View.GONE : View.VISIBLE;
                EditText check_validation_string = (EditText) findViewById(R.id.check_validation_string);
                TextView label_validation_string = (TextView) findViewById(R.id.label_validation_string);

                check_validation_string.setVisibility(visibility);
                label_validation_string.setVisibility(visibility);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {}
        });

        spinner = (Spinner) findViewById(R.id.check_period_type);

        adapter = ArrayAdapter.createFromResource(this,
                R.array.check_periods_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Defaults for a new entry: the enabled switch and the check_wifi_period switch start on,
        // and check_only_once starts off.
        Switch check_validation_enabled = (Switch) findViewById(R.id.store_validation_enabled);
        check_validation_enabled.setChecked(true);

        Switch check_wifi_only = (Switch) findViewById(R.id.check_wifi_period);
        check_wifi_only.setChecked(true);

        Switch check_only_once = (Switch) findViewById(R.id.check_only_once);
        check_only_once.setChecked(false);

        handleIntent(getIntent());

        // Ads load only in free builds, after the form is filled.
        if (!UiHelper.isPaidBuild()) {
            LogUtils.debug(TAG, "Creating adds");
            adsLoader = new ActivityAdsLoader(EditURLsActivity.this).setInterstitialId("ADDS_DEFAULT_INTERSTITIAL");
            adsLoader.execute();
        }
    }

    /**
     * PARAM_SHOW_CONTENT, when present, wins over PARAM_CHECK_ID and also asks for the content
     * dialog at the end. The resulting id string decides whether check is null, a new entry or a
     * stored one.
     */
    private void handleIntent(Intent intent) {
        String id = (String) getExtra(intent, "PARAM_CHECK_ID");
        String content = (String) getExtra(intent, "PARAM_SHOW_CONTENT");
        boolean showContent = content != null;
        if (showContent) {
            id = content;
        }
        // With no id, the form is left blank for a new entry.
        if (id == null) {
            check = null;
            setTitle(getString(R.string.new_url_title));
        } else {
            LogUtils.debug(TAG, "Received id: "+id);
            // A value that passes isValidUrl becomes the URL of a new, unsaved entry. Anything
            // else must parse as an int, such as "12", which is then looked up in the store.
            if (HttpUtils.isValidUrl(id)) {
                check = new UrlEntry();
                check.setUrl(id);
            } else {
                int checkId = Integer.parseInt(id);
                check = UrlChecker.getInstance().getStore().getCheck(checkId);
                setTitle(getString(R.string.edit_url_title));
            }
            LogUtils.debug(TAG, "Check for received id: "+check);
        }

        EditText check_validation_string = (EditText) findViewById(R.id.check_validation_string);
        TextView label_validation_string = (TextView) findViewById(R.id.label_validation_string);
        TextView label_validation_type = (TextView) findViewById(R.id.label_validation_type);
        TextView store_icon = (TextView) findViewById(R.id.store_icon);
        Spinner spinner = (Spinner) findViewById(R.id.store_validation_type);
        Spinner spinner_period = (Spinner) findViewById(R.id.check_period_type);
        Switch check_validation_enabled = (Switch) findViewById(R.id.store_validation_enabled);
        Switch check_wifi_only = (Switch) findViewById(R.id.check_wifi_period);
        Switch check_only_once = (Switch) findViewById(R.id.check_only_once);
        final TextView check_url = (TextView) findViewById(R.id.store_url);

        // Fills the form from the entry. The check_wifi_period switch shows wifiOnly and
        // check_only_once shows onlyOnce, and saveCheck writes them back the same way.
        if (check != null) {
            validationType = check.getMode();
            spinner.setSelection(NotificationHelper.getOrdinal(check.getMode()));

            EditText urlName = (EditText) findViewById(R.id.check_name);
            EditText checkPeriod = (EditText) findViewById(R.id.check_period);

            store_icon.setText(check.getIcon());

            check_validation_enabled.setChecked(check.isEnabled());
            urlName.setText(check.getName());
            // The interval in minutes is split into a number and a unit position here; toMinutes
            // in saveCheck joins them back.
            checkPeriod.setText(NotificationHelper.formatInterval(check.getIntervalMinutes()));
            spinner_period.setSelection(NotificationHelper.getIntervalUnit(check.getIntervalMinutes()));
            check_wifi_only.setChecked(check.isWifiOnly());
            check_only_once.setChecked(check.isOnlyOnce());

            if (check.getRegex() != null) {
                check_validation_string.setText(check.getRegex());
                check_validation_string.selectAll();
            }

            check_url.setText(check.getUrl());

            TextView last_checked = (TextView) findViewById(R.id.check_last_validated);
            TextView check_result = (TextView) findViewById(R.id.check_last_result);
            // Last-checked text appears only for an entry that has been checked, and the result
            // text also needs a status.
            if (check.getLastChecked() != null) {
                last_checked.setText(check.formatLastChecked());
                if (check.getStatus() != null) {
                    check_result.setText(NotificationHelper.getStatusText(this, check));
                }
            } else {
                last_checked.setText("");
                check_result.setText("");
            }
        }

        int visibility;
        // Amazon builds hide the mode and text controls, put "." in the validation string and give
        // new entries OK_IF_SECTOR_CHANGED. Other builds give new entries OK_IF_REGEXP. Existing
        // entries keep their own mode in both cases.
        if (UiHelper.isAmazonBuild()) {
            visibility = View.GONE;
            check_validation_string.setText(".");
            validationType = (check == null) ? UrlEntry.ValidationMode.OK_IF_SECTOR_CHANGED : validationType;
        } else {
            visibility = View.VISIBLE;
            validationType = (check == null) ? UrlEntry.ValidationMode.OK_IF_REGEXP : validationType;
        }
        // Writes the resolved mode back so that the entry and validationType agree.
        if (check != null) {
            check.setMode(validationType);
        }
        spinner.setVisibility(visibility);
        label_validation_type.setVisibility(visibility);
        // Selecting this position fires the spinner listener, which derives validationType again
        // from the position.
        spinner.setSelection(NotificationHelper.getOrdinal(validationType));

        check_validation_enabled.setVisibility(visibility);
        check_only_once.setVisibility(visibility);
        check_validation_string.setVisibility(visibility);
        label_validation_string.setVisibility(visibility);

        ImageView view_content = (ImageView) findViewById(R.id.check_view_content);
        // The content button is shown only for an entry that has been checked and has stored HTML.
        boolean visible = check != null && check.getLastChecked() != null && ContentExtractor.getContentExtractor(this).getCurrentHtml(EditURLsActivity.this, check) != null;
        view_content.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            view_content.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showContentDialog();
                    }
                });
        }

        FloatingActionButton save_check = (FloatingActionButton) findViewById(R.id.save_check);
        save_check.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The five-entry cap for free builds applies only to new entries (null or
                        // id 0); edits of stored entries always pass.
                        if (check == null || check.getId() == 0) {
                            int checkCount = UrlChecker.getInstance().getStore().loadChecks().size();
                            if (!UiHelper.isPaidBuild() && checkCount >= 5) {
                                UiHelper.showLimitDialog(EditURLsActivity.this);
                                return;
                            }
                        }
                        // saveCheck must run first because isDataValid reads the values it copies
                        // into check. When validation fails, the toast shows and the screen stays
                        // open.
                        saveCheck();
                        if (!isDataValid()) {
                            return;
                        }
                        // Clears the earlier result so none carries over; the check call below
                        // starts a fresh one.
                        check.setLastChecked(null);
                        check.setStatus(null);
                        UrlChecker.getInstance().getStore().saveCheck(check);
                        UrlChecker.getInstance().check(check, null);
                        finish();
                    }
                }
        );

        ImageView open_in_browser = (ImageView) findViewById(R.id.open_in_browser);
        open_in_browser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the URL as currently typed in the field, not the one in the saved entry.
                if (HttpUtils.isValidUrl(check_url.getText().toString())) {
                    GuiUtils.openUrl(EditURLsActivity.this, check_url.getText().toString());
                } else {
                    Toast.makeText(EditURLsActivity.this, R.string.message_invalid_url, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Opens the content dialog automatically only when it was requested and stored HTML
        // exists.
        if (showContent && ContentExtractor.getContentExtractor(EditURLsActivity.this).getCurrentHtml(EditURLsActivity.this, check) != null) {
            showContentDialog();
        }
    }

    /**
     * Tests URL, name, check criteria and period, collecting the label of every failing field
     * into one toast instead of stopping at the first. Returns false when check is null.
     */
    private boolean isDataValid() {
        if (check == null) {
            return false;
        }
        final StringBuffer fieldsInError = new StringBuffer();
        boolean error = false;
        if (!HttpUtils.isValidUrl(check.getUrl())) {
            appendErrorLabel(fieldsInError, R.string.store_url_label);
            error = true;
        }
        if (!check.hasName()) {
            appendErrorLabel(fieldsInError, R.string.check_name_label);
            error = true;
        }
        if (!check.hasCheckCriteria()) {
            appendErrorLabel(fieldsInError, R.string.check_validation_string_label);
            error = true;
        }
        // A period that saveCheck could not read as an integer left the entry's interval as it was.
        try {
            Integer.parseInt(((EditText) findViewById(R.id.check_period)).getText().toString());
        } catch (NumberFormatException e) {
            appendErrorLabel(fieldsInError, R.string.check_period_label);
            error = true;
        }
        if (error) {
            Toast.makeText(this, String.format(getString(R.string.validation_errors), fieldsInError.toString()), Toast.LENGTH_LONG).show();
        }
        return !error;
    }

    /**
     * Removes colons from the label and separates entries with "; ". For labels "URL:" then
     * "Name:", the buffer ends as "URL; Name".
     */
    private void appendErrorLabel(final StringBuffer fieldsInError, int resourceId) {
        String field = getString(resourceId).replace(":", "");
        if (fieldsInError.length() != 0) {
            fieldsInError.append("; ");
        }
        fieldsInError.append(field);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_check, menu);
        MenuItem deleteItem = menu.findItem(R.id.delete_check);
        MenuItem cloneItem = menu.findItem(R.id.clone_check);
        // Delete and clone are offered only for stored entries, that is, those with a non-zero id.
        deleteItem.setVisible(check != null && check.getId() != 0);
        cloneItem.setVisible(check != null && check.getId() != 0);
        return true;
    }

    /**
     * Copies every form field into check, creating an entry when there is none. Nothing is
     * persisted here.
     */
    private void saveCheck() {
        if (check == null) {
            check = new UrlEntry();
        }
        EditText urlName = (EditText) findViewById(R.id.check_name);
        Switch check_wifi_only = (Switch) findViewById(R.id.check_wifi_period);
        Switch check_only_once = (Switch) findViewById(R.id.check_only_once);

        EditText regex = (EditText) findViewById(R.id.check_validation_string);

        check.setName(urlName.getText().toString());

        EditText checkPeriod = (EditText) findViewById(R.id.check_period);
        Spinner spinner = (Spinner) findViewById(R.id.check_period_type);
        // toMinutes combines the period with the unit spinner's position, reversing formatInterval
        // and getIntervalUnit. A period that is not an integer leaves the interval unchanged, and
        // isDataValid then names the field.
        try {
            check.setIntervalMinutes(NotificationHelper.toMinutes(Integer.parseInt(checkPeriod.getText().toString()), spinner.getSelectedItemPosition()));
        } catch (NumberFormatException e) {
        }
        check.setWifiOnly(check_wifi_only.isChecked());
        check.setOnlyOnce(check_only_once.isChecked());

        TextView storeUrl = (TextView) findViewById(R.id.store_url);
        TextView store_icon = (TextView) findViewById(R.id.store_icon);
        Switch validation_enabled = (Switch) findViewById(R.id.store_validation_enabled);
        // A changed URL makes the stored content of the old one obsolete
        if (check.getUrl() != null && check.getUrl().length() > 0 && !storeUrl.getText().toString().equals(check.getUrl())) {
            // Runs before setUrl below, while the entry still carries its old URL.
            ContentExtractor.getContentExtractor(this).deleteAllContent(this, check);
        }
        check.setUrl(storeUrl.getText().toString());
        // The description is derived from the URL's host through HttpUtils.getHost.
        check.setDescription(HttpUtils.getHost(check.getUrl()));
        check.setIcon(store_icon.getText().toString());
        // The mode comes from validationType and is not read from the spinner here.
        check.setMode(validationType);
        check.setEnabled(validation_enabled.isChecked());

        check.setRegex(regex.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            // Deletion waits for the positive button of the confirmation dialog, and it removes
            // the entry's stored content along with the entry.
            case R.id.delete_check: {
                if (check == null) {
                    return true;
                }
                DialogInterface.OnClickListener confirmationListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            LogUtils.debug(TAG, "Deleting check "+check.getName());
                            UrlChecker.getInstance().getStore().deleteCheck(check);
                            ContentExtractor.getContentExtractor(EditURLsActivity.this).deleteAllContent(EditURLsActivity.this, check);
                            finish();
                        }
                    }
                };

                UiHelper.showDeleteDialog(this, check, confirmationListener);

                return true;
            }
            case R.id.clone_check: {
                // A clone counts as a new entry, so the free-build cap applies. Setting check to
                // null makes saveCheck build a new entry from the form, leaving the original
                // object untouched. The rest of the steps match the save button.
                int checkCount = UrlChecker.getInstance().getStore().loadChecks().size();
                if (!UiHelper.isPaidBuild() && checkCount >= 5) {
                    UiHelper.showLimitDialog(EditURLsActivity.this);
                    return true;
                }
                check = null;
                saveCheck();
                if (!isDataValid()) {
                    return true;
                }
                check.setLastChecked(null);
                check.setStatus(null);
                UrlChecker.getInstance().getStore().saveCheck(check);
                UrlChecker.getInstance().check(check, null);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Hides the soft keyboard of the focused view before closing, on every close path in this
        // screen.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Returns to the list. CLEAR_TOP with SINGLE_TOP brings back an existing list instance and
        // drops what is above it, instead of stacking a new one.
        finish();
        startActivity(new Intent(EditURLsActivity.this, ListUrlsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}

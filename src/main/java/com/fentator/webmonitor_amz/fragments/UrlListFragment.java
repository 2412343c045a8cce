/*
 * Shows the stored URL checks as a list sorted and grouped by description, with counts of all
 * checks and of successful ones, and lets the user add, edit, delete, run, import and export
 * checks. While attached, the fragment is registered with the UrlChecker singleton, so every check
 * start or finish reloads the whole list on the UI thread; onResume reloads it too. Each reload
 * builds a new CheckListAdapter, whose getView fills rows through bindRow. A manual check on one
 * row only refreshes that row, through postRowUpdate. In Amazon builds, IconLoadTask fetches row
 * icons in the background. View tags let both paths skip rows that were recycled for another
 * entry. When UiHelper.isPaidBuild() is false, ads are shown and the number of checks is capped at
 * five.
 */
package com.fentator.webmonitor_amz.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.fentator.commons.adds.ActivityAdsLoader;
import co.com.fentator.commons.adds.TimeManagedAds;
import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.StoragePaths;

import com.galtavel.picker.ui.dialogs.FileChooserDialog;
import com.fentator.contentExtractor.ContentExtractor;
import com.fentator.webmonitor_amz.R;
import com.fentator.webmonitor_amz.data.CheckDatabase;
import com.fentator.webmonitor_amz.data.CheckFileHandler;
import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.checker.ValidationListener;
import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.utils.NotificationHelper;
import com.fentator.webmonitor_amz.utils.UiHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UrlListFragment extends Fragment implements ValidationListener {
    private static String TAG = "ListURLsFragment";

    /**
     * Created only in onCreate when the build is not paid, so it stays null in paid builds; every
     * use below sits behind the same isPaidBuild check.
     */
    private ActivityAdsLoader adsLoader;
    /**
     * Set by startImport or startExport just before showFileDialog. The file listener reads it
     * when a file is chosen, not when the dialog is built.
     */
    private boolean importMode;


    private CheckListAdapter adapter;
    /**
     * Sorting by description first keeps entries with the same description next to each other.
     * getView depends on that, because it shows a description title only when it differs from the
     * row above.
     */
    private static final Comparator<UrlEntry>
            checkComparator = new Comparator<UrlEntry>() {

        @Override
        public int compare(UrlEntry o1, UrlEntry o2) {
            return compareChecks(o1, o2);
        }
        public int compareChecks(UrlEntry entry1, UrlEntry entry2) {

            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            int value = entry1.getDescription().compareTo(entry2.getDescription());
            if (value != 0) {
                return value;
            }
            // Entries with no status yet come after the others, and count as equal among
            // themselves.
            if (entry1.getStatus() == null || entry2.getStatus() == null) {
                // Boolean.compare(false, true) is -1. If entry1 has a status and entry2 has none,
                // the result is -1 and entry1 comes first. If both statuses are null, the result
                // is 0.
                return Boolean.compare(entry1.getStatus() == null, entry2.getStatus() == null);
            }
            // Each mode orders its statuses its own way, so the modes are not mixed
            if (entry1.getMode() != entry2.getMode()) {
                // Enum compareTo follows declaration order, so each mode forms one block within a
                // description.
                return entry1.getMode().compareTo(entry2.getMode());
            }
            // Same status: order by name
            if (entry1.getStatus() == entry2.getStatus()) {
                return entry1.getName().compareTo(entry2.getName());
            }

            // Regexp and sector checks sort by ascending status, the rest by descending status
            if (entry1.getMode() == UrlEntry.ValidationMode.OK_IF_REGEXP ||
                    entry1.getMode() == UrlEntry.ValidationMode.OK_IF_SECTOR_CHANGED) {
                // For example, if entry1's status sorts before entry2's, the result is negative
                // and entry1 comes first.
                return entry1.getStatus().compareTo(entry2.getStatus());
            }

            // The arguments are swapped here, so the same pair of entries gives the opposite order
            // to the regexp and sector modes.
            return entry2.getStatus().compareTo(entry1.getStatus());
        }};

    public static UrlListFragment newInstance() {
        return new UrlListFragment();
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call, the fragment's onOptionsItemSelected would not receive the import and
        // export menu items.
        setHasOptionsMenu(true);
        if (!UiHelper.isPaidBuild()) {
            LogUtils.debug(TAG, "Creating adds");
            adsLoader = new ActivityAdsLoader(getActivity())
                    .setBannerInfo(R.id.adView, "ADDS_DEFAULT_BANNER")
                    .setInterstitialId("ADDS_DEFAULT_INTERSTITIAL")
                    .setInitialComponents(1);
            // Loads the ad components set up above. Banners and interstitials are shown later,
            // from onResume and updateList.
            adsLoader.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.debug(TAG, "onOptionsItemSelected");
        int id = item.getItemId();

        if (id == R.id.action_load_from_file) {
            startImport();
            return true;
        }

        if (id == R.id.export_to_file) {
            startExport();
            return true;
        }

        // Any other menu item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_urls_fragment, container, false);

        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.add_check);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads every stored check just to count them, and does so on each click, so
                // deletions and imports are counted.
                int checksCount = UrlChecker.getInstance().getStore().loadChecks().size();
                // In non-paid builds, a user who already has 5 checks gets the limit dialog
                // instead of the editor. With 4 checks, the editor still opens.
                if (UiHelper.isPaidBuild() ||  checksCount < 5)  {
                    // A null id opens the detail screen for a new check.
                    UiHelper.openCheckDetail(getContext(), null);
                    if (!UiHelper.isPaidBuild()) {
                        TimeManagedAds.allowShowingInterstitial();
                    }
                } else {
                    UiHelper.showLimitDialog(getContext());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();
        // Rebuilds the list on every resume, so edits made on the detail screen show up on return.
        updateList(getView(), "*");
        if (!UiHelper.isPaidBuild()) {
            adsLoader.checkAndShowBanner();
        }
    }

    /**
     * Does nothing until updateList has built an adapter for a non-empty list. Filtering applies
     * to the adapter from the latest rebuild.
     */
    public void filter(CharSequence constraint) {
        if (adapter != null) {
            adapter.getFilter().filter(constraint);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Reads the checks from the store, sorts them, builds a new adapter and updates the two
     * totals. Expects the fragment's inflated view, because it looks up the list, placeholder and
     * counter views by id.
     */
    private void updateList(View view, String constraint) {
        CheckDatabase store = UrlChecker.getInstance().getStore();

        ListView listUrls = (ListView) view.findViewById(R.id.check_url_list);
        LinearLayout noValidations = (LinearLayout) view.findViewById(R.id.no_validations_layout);
        TextView checksTotal = (TextView) view.findViewById(R.id.check_total);
        TextView checksTotalOK = (TextView) view.findViewById(R.id.check_total_ok);

        List<UrlEntry> checkList = store.loadChecks();

        int totalChecks = checkList.size();
        // With no checks, the list is hidden and the placeholder is shown. The early return leaves
        // the adapter field as it was and skips the interstitial.
        if (totalChecks == 0) {

            listUrls.setVisibility(View.GONE);
            noValidations.setVisibility(View.VISIBLE);

            checksTotal.setText("0");
            checksTotalOK.setText("0");
            return;
        }

        noValidations.setVisibility(View.GONE);

        checkList = store.loadChecks();
        // Sorts in place with checkComparator, so the adapter receives the grouped order that the
        // title logic needs.
        Collections.sort(checkList, checkComparator);

        // A new adapter is created on every reload, so filter() afterwards works on this list.
        adapter = new CheckListAdapter(getActivity(), R.layout._check_list_item, checkList);

        listUrls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the adapter field when the click happens, which is the adapter from the
                // latest reload.
                UrlEntry value = adapter.getItem(i);
                UiHelper.openCheckDetail(getActivity(), String.valueOf(value.getId()));
                if (!UiHelper.isPaidBuild()) {
                    TimeManagedAds.allowShowingInterstitial();
                }
            }
        });
        listUrls.setVisibility(View.VISIBLE);
        // Assign adapter to ListView
        listUrls.setAdapter(adapter);

        // The successful count comes from a separate store query, not from the list above.
        int totalOK = store.getSuccessfulChecks().size();

        checksTotal.setText(String.valueOf(totalChecks));
        checksTotalOK.setText(String.valueOf(totalOK));
        // Show ads
        if (!UiHelper.isPaidBuild()) {
            // Runs after each non-empty reload. The ads loader decides whether an interstitial is
            // shown.
            showInterstitial();
        }
    }

    private  void showInterstitial() {
        // Reloads are posted from background callbacks, so the fragment may already be detached
        // when this runs.
        if (getActivity() == null) {
            // Not interested if there is no activity
            return;
        }

        adsLoader.checkAndShowInterstitial();
    }

    @Override
    public void onAttach(Context context) {
        // Registering here and unregistering in onDetach keeps UrlChecker from calling a fragment
        // that has no activity.
        UrlChecker.getInstance().addListener(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        UrlChecker.getInstance().removeListener(this);
        super.onDetach();
    }
    @Override
    public void onCheckStarted() {
        // Any check, including checks started elsewhere, triggers a full list rebuild.
        reloadOnUiThread();
    }

    @Override
    public void onCheckFinished(UrlEntry entry) {
        reloadOnUiThread();
    }

    /**
     * A row's own check listener may call this off the UI thread, so the view changes are posted
     * to the UI thread. If the fragment is detached, nothing is posted.
     */
    private void postRowUpdate(final UrlEntry entry,
                               final TextView lastCheckedView,
                               final ImageView statusImage,
                               final ImageView urlIcon,
                               final TextView validationType) {
        if (getActivity() == null) {
            //Not interested
            return ;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A recycled row that now shows another entry is left alone
                if (statusImage.getTag() == entry) {
                    // getView sets statusImage's tag to the entry it shows, so the tag tells
                    // whether this row still belongs to the checked entry.
                    bindRow(entry, lastCheckedView, statusImage, urlIcon, validationType);
                }
            }
        });
    }

    /**
     * Fills the parts of a row that change when a check runs. Both getView and postRowUpdate use
     * it, so a refresh after a manual check and a full bind give the same result.
     */
    private void bindRow(UrlEntry entry,
                         TextView lastCheckedView,
                         ImageView statusImage,
                         ImageView urlIcon,
                         TextView typeLabel){
        // An entry that has never been checked shows "---".
        if (entry.getLastChecked() == null) {
            lastCheckedView.setText("---");
        } else {
            lastCheckedView.setText(entry.formatLastChecked());
        }

        UiHelper.updateStatusIcon(statusImage, entry);
        if (UiHelper.isAmazonBuild()) {
            // Starts a new background icon load every time the row is bound. With recycled rows,
            // an earlier task still runs, so the view's tag tells which entry it now shows.
            urlIcon.setTag(entry);
            // The tag is set before the task starts, so the task can compare it with its entry
            // when the icon arrives.
            new IconLoadTask(urlIcon).execute(entry);
            // In Amazon builds, this label shows price text instead of status text.
            typeLabel.setText(UiHelper.buildPriceText(getActivity(), entry));
        } else {
            StringBuilder validationText = new StringBuilder();
            // Status text, followed by the pattern
            validationText.append(NotificationHelper.getStatusText(getContext(), entry));
            // if the mode is OK_IF_CHANGED, don't show anything else
            if (entry.getMode() != UrlEntry.ValidationMode.OK_IF_CHANGED) {

                validationText.append(": ");
                validationText.append(entry.getRegex());
            }
            typeLabel.setText(validationText);
        }
    }

    /**
     * Binds sorted UrlEntry rows. Its click handlers capture the row position and views from the
     * bind that created them.
     */
    private class CheckListAdapter extends ArrayAdapter<UrlEntry> {

        public CheckListAdapter(Context context, int resource, List<UrlEntry> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout rowView;

            // Reused rows keep their inner views. A new row wraps the inflated item layout in a
            // LinearLayout, which is why the cast of convertView is valid.
            if (convertView != null) {
                rowView = (LinearLayout) convertView;
            } else {
                rowView = new LinearLayout(getActivity());
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout._check_list_item, rowView, true);
            }

            TextView titleText = (TextView) rowView.findViewById(R.id.list_item_title);
            TextView name = (TextView) rowView.findViewById(R.id.url_check_name);

            TextView nextValidationLabel = (TextView) rowView.findViewById(R.id.list_validation_type_label);
            TextView nextValidation = (TextView) rowView.findViewById(R.id.list_validation_time);
            final UrlEntry validation = getItem(position);

            UrlEntry prevValidation = null;
            // Position 0 has no previous row, so its title is always shown.
            if (position > 0) {
                prevValidation = getItem(position - 1);
            }
            // For example, rows with descriptions "A", "A", "B" show titles on rows 0 and 2 only.
            boolean titleVisible = (prevValidation == null || !prevValidation.getDescription().equals(validation.getDescription()));



            titleText.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
            titleText.setText(validation.getDescription());

            int nextValidationTextId = R.string.check_list_next_validation;
            // When the wifi-only flag is set, the wifi variant of the text is used.
            if (validation.isWifiOnly()) {
                nextValidationTextId = R.string.check_list_next_validation_on_wifi;
            }

            // The unit index from getIntervalUnit selects the unit name from this resource array.
            String[] items = getResources().getStringArray(R.array.check_periods_array);
            String units = NotificationHelper.formatInterval(validation.getIntervalMinutes()) +
                    " " + items[NotificationHelper.getIntervalUnit(validation.getIntervalMinutes())];
            nextValidation.setText(String.format(getString(nextValidationTextId), units));

            name.setText(validation.getName());
            LinearLayout iconLayout = (LinearLayout) rowView.findViewById(R.id.list_item_icon_layout);
            // The icon area and price label are only shown in Amazon builds. Other builds hide the
            // label entirely.
            if (UiHelper.isAmazonBuild()) {
                iconLayout.setVisibility(View.VISIBLE);
                nextValidationLabel.setText(rowView.getResources().getString(R.string.amazon_current_price_label));
            } else {
                iconLayout.setVisibility(View.GONE);
                nextValidationLabel.setVisibility(View.GONE);
            }

            final TextView lastCheckedView = (TextView) rowView.findViewById(R.id.url_last_checked);
            final ImageView statusImage = (ImageView) rowView.findViewById(R.id.status_check);
            final ImageView editButton = (ImageView) rowView.findViewById(R.id.edit_check);
            final ImageView removeButton = (ImageView) rowView.findViewById(R.id.remove_check);
            final ImageView urlIcon = (ImageView) rowView.findViewById(R.id.list_item_icon);
            final TextView typeText = (TextView) rowView.findViewById(R.id.list_validation_type);

            // bindRow sets the icon tag itself; the status image tag is set right after.
            bindRow(validation, lastCheckedView, statusImage, urlIcon, typeText);
            // Tells a finished row check whether the row still shows its entry
            statusImage.setTag(validation);

            // Tapping the status icon runs this single check and refreshes only this row, through
            // its own listener.
            statusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UrlEntry entry = getItem(position);
                    // The check time is set before the check starts, so the refresh on
                    // onCheckStarted already shows it.
                    entry.setLastChecked(Calendar.getInstance());

                    // Both callbacks use the entry and views captured at bind time. postRowUpdate
                    // drops the update if the row was rebound since.
                    ValidationListener listener = new ValidationListener() {
                        @Override
                        public void onCheckStarted() {
                            postRowUpdate(validation, lastCheckedView, statusImage, urlIcon, typeText);
                        }

                        @Override
                        public void onCheckFinished(UrlEntry entry) {
                            postRowUpdate(validation, lastCheckedView, statusImage, urlIcon, typeText);
                        }
                    };

                    UrlChecker.getInstance().check(entry, listener);
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlEntry value = getItem(position);
                    UiHelper.openCheckDetail(getActivity(), String.valueOf(value.getId()));
                    if (!UiHelper.isPaidBuild()) {
                        TimeManagedAds.allowShowingInterstitial();
                    }
                }
            });

            // Asks for confirmation first; the entry is only removed when the dialog's positive
            // button is pressed.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlEntry value = getItem(position);
                    confirmDelete(value);
                }
            });

            return rowView;
        }
    }
    /**
     * Skipped when the fragment has no activity, or when its view is gone by the time this runs;
     * onResume rebuilds the list when the view comes back.
     */
    private void reloadOnUiThread() {
        // Events may come from background work after the fragment is detached, so the reload is
        // skipped when there is no activity.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may be gone if the fragment has been torn down by the time the runnable
                // runs.
                if (getView() != null) {
                    updateList(getView(), "*");
                }
            }
        });
    }

    /**
     * Deletes the entry from the store and rebuilds the list, but only after the user confirms.
     */
    public void confirmDelete(final UrlEntry entry) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    LogUtils.debug(TAG, "Deleting check " + entry.getName());
                    UrlChecker.getInstance().getStore().deleteCheck(entry);
                    updateList(getView(), "*");
                }
            }
        };
        UiHelper.showDeleteDialog(getActivity(), entry,listener);
    }
    /**
     * Fetches a check's current icon off the UI thread. The result is posted back only if the icon
     * view still shows that entry.
     */
    private class IconLoadTask extends AsyncTask<UrlEntry, Void, Void> {

        private ImageView iconView;

        IconLoadTask(ImageView icon) {
            iconView = icon;
        }

        @Override
        protected Void doInBackground(UrlEntry... params) {

            // Returns early after the fragment is detached, because the activity is needed both
            // for the extractor and to post back to the UI thread. It is kept, as the fragment may
            // be detached during the slow extraction.
            final Activity activity = getActivity();
            if (activity == null) {
                // Not interested if there is no activity
                return null;
            }

            // The slow work happens here on the background thread. A null result falls back to the
            // launcher icon below.
            final Bitmap icon = ContentExtractor.getContentExtractor(activity).getCurrentIcon(activity, params[0]);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the row was rebound to another entry, bindRow has already started a new
                    // task for it, so this result is dropped.
                    if (iconView.getTag() != params[0]) {
                        return;
                    }
                    if (icon == null) {
                        iconView.setImageResource(R.mipmap.ic_launcher);
                    } else {
                        iconView.setImageBitmap(icon);
                    }
                }
            });
            return null;
        }
    }
    /**
     * Import and export share one file dialog. The mode flag decides its title, its filter and
     * what happens when a file is chosen.
     */
    private void startImport() {
        importMode  = true;
        showFileDialog();
    }
    private void startExport() {
        importMode = false;
        showFileDialog();
    }

    private void showFileDialog() {
        // The dialog opens in the app's storage folder.
        String currentPath = StoragePaths.getAppFolderPath(getActivity());

        FileChooserDialog dialog = new FileChooserDialog().setContext(getActivity())
                .setCurrentDirectory(currentPath).setResources(importMode ? R.string.import_dialog_title : R.string.export_dialog_title, android.R.string.ok, android.R.string.cancel)
                .setFileSelectedListener(new FileChooserDialog.OnFileSelectedListener() {

                    @Override
                    public void onFileSelected(String path, File f) {
                        String message = null;
                        if (importMode) {
                            // Paid builds have no import limit. Otherwise the remaining room up to
                            // five is used: for example, with 3 stored checks, at most 2 entries
                            // are imported.
                            int maxImports = Integer.MAX_VALUE;
                            if (!UiHelper.isPaidBuild()) {
                                maxImports = 5 - UrlChecker.getInstance().getStore().loadChecks().size();
                            }
                            // A false result chooses the error message; the checks loaded from the
                            // file are still used below either way.
                            if (CheckFileHandler.loadFromFile(path, getActivity(), maxImports)) {
                                message = getString(R.string.import_result_message);
                            } else {
                                message = getString(R.string.import_result_message_errors);
                            }
                            // Runs all checks after an import, even if it had errors, and then
                            // rebuilds the list to show the imported entries.
                            UrlChecker.getInstance().checkAll();
                            reloadOnUiThread();
                        } else {
                            // The export file name is placed inside the chosen directory, with a
                            // timestamp from the pattern yyyyMMdd_kkmmss.
                            String exportPath = path + "/" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()) + "-export.txt";
                            boolean saved = CheckFileHandler.saveToFile(exportPath, getActivity());
                            // Both format strings receive the export path, so the toast shows
                            // where the file went or was meant to go.
                            message = String.format(getString(saved ? R.string.export_result_message : R.string.export_result_message_errors), exportPath);
                        }
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                });

        // Export only picks a directory
        if (!importMode) {
            dialog.setFilter(true, false);
        }
        // The filter is set before build(), so export mode starts with a directory picker.
        dialog.build().show();
    }


}

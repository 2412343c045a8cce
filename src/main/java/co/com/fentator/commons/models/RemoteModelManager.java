/*
 * Keeps one parsed model for a folder and file name: the constructor loads the copy last saved in
 * preferences, or the bundled asset if there is none, and getModel returns the in-memory model
 * while perhaps starting a background download. A static updatesIndex manager reads
 * "updates-index.json", which maps file names to version times; checkForUpdates compares the
 * version for this file with the stored time of its last download. Downloads run in an AsyncTask
 * that retries, parses through the subclass's parse, notifies listeners, and then saves the raw
 * text and the time. Subclasses supply only parse.
 */
package co.com.fentator.commons.models;

import android.content.Context;
import android.os.AsyncTask;

import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.NetworkUtils;
import co.com.fentator.commons.utils.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 1) Reads an assets file (or its last downloaded copy) for any configuration or content.
 * 2) Checks in few intervals if there is a new version, and if so, updates it
 * 3) Notifies listeners whenever a file is being updated
 */
public abstract class RemoteModelManager {
    /**
     * Shared by all managers and created lazily on the first getModel call of any of them.
     */
    static RemoteModelManager updatesIndex;
    private String folder;
    private String fileName;
    private Object model;
    private ModelPrefs prefs;
    private List<ModelListener> listeners = new ArrayList<ModelListener>();
    /**
     * 4 hours is 240 minutes by default; the index itself is set to 60 in initUpdatesIndex.
     */
    private int indexIntervalMinutes = (int)TimeUnit.HOURS.toMinutes(4);
    private int modelIntervalMinutes = (int)TimeUnit.HOURS.toMinutes(1);
    /**
     * Kept in memory only and starting at 0, so after a restart only the stored last-update time
     * limits the first check.
     */
    private long lastCheckTime;

    public RemoteModelManager(Context context, String folder, String assetName) throws IOException {
        this.folder = folder;
        this.fileName = assetName;
        this.prefs = new ModelPrefs(context);

        String modelJson = prefs.getModelJson(folder, assetName);
        // A saved download takes precedence over the asset; a missing asset or a parse failure
        // makes the constructor throw.
        InputStream modelStream = modelJson == null ? context.getAssets().open(assetName) : new ByteArrayInputStream(modelJson.getBytes());
        loadModel(modelStream);
    }

    public void setIndexIntervalMinutes(int indexIntervalMinutes) {
        this.indexIntervalMinutes = indexIntervalMinutes;
    }

    public void setModelIntervalMinutes(int modelIntervalMinutes) {
        this.modelIntervalMinutes = modelIntervalMinutes;
    }

    public Object getModel() {
        checkForUpdates();
        return model;
    }

    // Check for updates and if so start an asynchronous download
    private void checkForUpdates() {
        // make sure the updates index exists
        initUpdatesIndex(prefs.context);

        // First gate, based on the stored time so it holds across restarts: with the 240-minute
        // default, a file downloaded 100 minutes ago is not checked.
        if (System.currentTimeMillis() - prefs.getLastUpdate() < TimeUnit.MINUTES.toMillis(indexIntervalMinutes)) {
            return;
        }

        // Second gate: each instance checks at most once per modelIntervalMinutes, 60 by default,
        // even after the first gate passes.
        if (System.currentTimeMillis() - lastCheckTime < TimeUnit.MINUTES.toMillis(modelIntervalMinutes)) {
            return;
        }

        // Stamped before the download starts, so a failed download is not retried until this
        // interval passes.
        lastCheckTime = System.currentTimeMillis();

        // compare the index date for this file with the last local update; download if missing or newer
        Map<String, Calendar> versions = (LinkedHashMap<String, Calendar>) updatesIndex.getModel();
        // Calling getModel on the index runs this same check on the index itself; the index uses
        // the current time as its version, so it downloads whenever both gates pass.
        Calendar versionForModel = fileName.equals("updates-index.json") ?
                Calendar.getInstance() :
                versions.get(fileName);

        // A file missing from the index is downloaded as well.
        if (versionForModel == null || prefs.getLastUpdate() < versionForModel.getTimeInMillis()) {
            downloadModel();
        }
    }

    public void downloadModel() {
        new UpdateTask().execute();
    }

    public static synchronized void initUpdatesIndex(Context context) {
        if (updatesIndex == null) {
            try {
                updatesIndex = new JsonModelReader(context, "versions", "updates-index.json");
                // The index is rechecked hourly instead of every four hours.
                updatesIndex.setIndexIntervalMinutes((int) TimeUnit.HOURS.toMinutes(1));
            } catch (IOException e) {
                // updatesIndex stays null, so the next call tries to create it again.
                LogUtils.error("RemoteModelManager", "Could not get updatesIndex");
            }
        }
    }

    /**
     * download model asynchronously, retrying up to 3 times.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            LogUtils.debug("RemoteModelManager", "Updating " + fileName + " model for " + folder);

            try {
                final String url = "https://raw.githubusercontent.com/example-owner/app-resources/master/" + folder + "/" + fileName;

                int attempts = 0;
                byte[] data = null;

                while (data == null) {
                    try {
                        data = NetworkUtils.fetchBytesWithTimeout(new URL(url), 9000);
                    } catch (Exception e) {
                        // Failures while attempts is 0, 1 or 2 are logged and retried; the failure
                        // at 3 is rethrown, so there are at most four fetches, each passed 9000 as
                        // the timeout.
                        if (attempts <= 2) {
                            LogUtils.info("RemoteModelManager", "Need to retry " + fileName + " for " + folder + ". " + e.getClass().getName());
                        } else {
                            throw e;
                        }
                    }

                    attempts++;
                }

                // Parsing comes before saving, so bad data leaves the in-memory model, the saved
                // copy and the last-update time as they were.
                loadModel(new ByteArrayInputStream(data));
                // Saving also stamps the last-update time that the first gate in checkForUpdates
                // reads.
                prefs.saveModelJson(new String(data));
                LogUtils.debug("RemoteModelManager", "Updated " + fileName + " model for " + folder);
            } catch (Exception e) {
                LogUtils.info("RemoteModelManager", "Error getting " + fileName + " for " + folder + ". " + e.getClass().getName());
            }

            return null;
        }
    }

    /**
     * Synchronized because both the constructor's thread and the background task call it; model
     * changes only when parse returns.
     */
    private synchronized void loadModel(InputStream stream) throws IOException {
        // model in memory doesn't change unless update is succesfull
        try {
            model = parse(stream);

            notifyModelUpdated();
        } catch (Exception e) {
            notifyModelUpdateFailed();
            throw e;
        }
    }

    private void notifyModelUpdated() {
        // A listener that throws is logged and skipped so the rest are still notified.
        for (ModelListener listener : listeners) {
            try {
                listener.onModelUpdated();
            } catch (Exception e) {
                LogUtils.warn("RemoteModelManager", "An error ocurred notifying one of the listeners");
            }
        }
    }

    private void notifyModelUpdateFailed() {
        for (ModelListener listener : listeners) {
            try {
                listener.onModelUpdateFailed();
            } catch (Exception e) {
                LogUtils.warn("RemoteModelManager", "An error ocurred notifying one of the listeners");
            }
        }
    }

    /**
     * Called from this class's constructor before subclass fields are set, so implementations must
     * not depend on them; throwing keeps the previous model.
     */
    public abstract Object parse(InputStream stream) throws IOException;

    public static interface ModelListener {
        void onModelUpdateFailed();
        void onModelUpdated();
    }

    /**
     * Keys join folder and file name: folder "versions" with "updates-index.json" gives
     * "versions.updates-index.json.json.model" and "versions.updates-index.json.last.updated".
     */
    private class ModelPrefs extends SettingsManager {
        /**
         * Kept so checkForUpdates can pass a context to initUpdatesIndex.
         */
        private Context context;

        protected ModelPrefs(Context context) {
            super(context);
            this.context = context;
        }

        public String getModelJson(String folder, String assetName) {
            // Null when nothing was saved, which makes the constructor fall back to the asset.
            return prefs.getString(folder + "." + assetName + ".json.model", null);
        }

        public void saveModelJson(String data) {
            setCfgString(folder + "." + fileName + ".json.model", data);
            saveLastUpdate();
        }

        public void saveLastUpdate() {
            setCfgLong(folder + "." + fileName + ".last.updated", System.currentTimeMillis());
        }

        public long getLastUpdate() {
            // 0 when the file was never downloaded, so on a fresh install the first gate always
            // passes.
            return prefs.getLong(folder + "." + fileName + ".last.updated", 0);
        }
    }
}

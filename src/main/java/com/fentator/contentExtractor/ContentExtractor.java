/*
 * Keeps a per-entry file cache on external storage and extracts values from it: the page HTML, the
 * extracted result text and an icon JPEG, with one .previous generation kept for the HTML and
 * text. fetchAndCacheContent downloads the page, and later evaluateRuleResult and
 * fetchAndCacheIcon read that cached HTML, so content must be fetched first or they see null HTML.
 * Subclasses supply getResultText and getImageLinks, and getPattern caches compiled regexes for
 * them. getContentExtractor picks the subclass for the build.
 */
package com.fentator.contentExtractor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import co.com.fentator.commons.models.JsonModelReader;
import co.com.fentator.commons.models.RemoteModelManager;
import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.NetworkUtils;
import co.com.fentator.commons.utils.StoragePaths;

import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.utils.FileUtils;
import com.fentator.webmonitor_amz.utils.UiHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class ContentExtractor {

    private static final String TAG = "ContentExtractor";
    /**
     * Loaded on the first Amazon-build call and then kept for the whole process.
     */
    private static RemoteModelManager amazonModelManager;
    /**
     * Keyed by regex text alone, which is enough because getPattern always uses the same flags.
     */
    private Map<String, Pattern> patternsCache = new HashMap<String, Pattern>();

    public void fetchAndCacheIcon(Context context, UrlEntry urlEntry, boolean forceRefresh) {

        String fileName = getFileBase(context, urlEntry) + ".jpeg";
        String currentHtml = getCurrentHtml(context, urlEntry);

        // Links are tried in order and the first successful fetch ends the loop; failures are only
        // logged, so an empty list or all failures leaves no icon file.
        for (String imageLink : getImageLinks(urlEntry, currentHtml)) {
            try {
                // Without forceRefresh an existing non-empty .jpeg is reused and nothing is
                // downloaded.
                fetchAndCacheFile(fileName, imageLink, forceRefresh);
                return;
            } catch (IOException e) {
                LogUtils.info(TAG, "Could not find icon. " + fileName + " OR " + imageLink);
            }
        }
    }

    public void fetchAndCacheContent(Context context, UrlEntry urlEntry, boolean forceRefresh) throws IOException {
        String fileName = getFileBase(context, urlEntry) + ".html";
        String url = urlEntry.getUrl();

        //rename downloaded file, if one exist
        File oldFile = new File(fileName);
        // Moving the page to .previous lets getPreviousHtml compare against it; once moved, the
        // cache file is gone, so the fetch below normally downloads even when forceRefresh is
        // false.
        if (oldFile.exists()) {
            File file = new File(fileName + ".previous");
            oldFile.renameTo(file);
        }


        fetchAndCacheFile(fileName, url, forceRefresh);

    }

    public void evaluateRuleResult(Context context, UrlEntry urlEntry) throws IOException {

        String fileName = getFileBase(context, urlEntry) + ".txt";
        // Read before the .txt rename; null when no page is cached.
        String currentHtml = getCurrentHtml(context, urlEntry);


        //rename previous result file, if one exists
        File oldFile = new File(fileName);
        if (oldFile.exists()) {
            File file = new File(fileName + ".previous");
            oldFile.renameTo(file);
        }


        // If the subclass throws here, the old result has already moved to .previous and no new
        // .txt is written.
        String resultText = getResultText(urlEntry,currentHtml);
        FileUtils.writeBytes(resultText.getBytes(), fileName);

    }

    public String getCurrentHtml(Context context, UrlEntry urlEntry) {
        String fileName = getFileBase(context, urlEntry) + ".html";
        try {
            // A null url makes fetchAndCacheFile read only from the cache; a missing or empty
            // file, or any other failure, gives null, and bytes are decoded with the platform
            // default charset.
            byte[] result = fetchAndCacheFile(fileName, null, false);
            return new String(result);
        } catch (Exception e) {
            return null;
        }

    }

    public String getPreviousHtml(Context context, UrlEntry urlEntry) {
        String fileName = getFileBase(context, urlEntry) + ".html" + ".previous";
        try {
            byte[] result = fetchAndCacheFile(fileName, null, false);
            return new String(result);
        } catch (Exception e) {
            return null;
        }
    }

    public String getCurrentValidationText(Context context, UrlEntry urlEntry) {
        String fileName = getFileBase(context, urlEntry) + ".txt";
        try {
            byte[] result = fetchAndCacheFile(fileName, null, false);
            return new String(result);
        } catch (Exception e) {
            return null;
        }
    }

    public String getPreviousValidationText(Context context, UrlEntry urlEntry) {
        String fileName = getFileBase(context, urlEntry) + ".txt" + ".previous";
        try {
            byte[] result = fetchAndCacheFile(fileName, null, false);
            return new String(result);
        } catch (Exception e) {
            return null;
        }
    }

    abstract String getResultText(UrlEntry urlEntry, String html);

    public Bitmap getCurrentIcon(Context context, UrlEntry urlEntry) {
        String fileName = getFileBase(context, urlEntry) + ".jpeg";

        try {
            byte[] result = fetchAndCacheFile(fileName, null, false);
            //fetch image
            return BitmapFactory.decodeByteArray(result, 0, result.length);
        } catch (Exception e) {
            return null;
        }
    }

    public void deleteAllContent(Context context, UrlEntry urlEntry) {

        String base = getFileBase(context, urlEntry);

        // Deletes every file the other methods write for this entry; failures are ignored and the
        // directory itself is left.
        for (String currentFile : new String[]{".html", ".html.previous", ".txt", ".txt.previous", ".jpeg"}) {

            File file = new File(base + currentFile);
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {

                }
            }
        }
    }


    abstract List<String> getImageLinks(UrlEntry urlEntry, String html);

    /**
     * For description "shoes", app name "X" and id 7 this gives <external
     * storage>/fentator/X/shoes/7, to which callers append an extension; the directories are
     * created as a side effect.
     */
    private String getFileBase(Context context, UrlEntry urlEntry) {
        String workDir = getWorkingDirectory(context, urlEntry);
        return getFilePath(workDir, String.valueOf(urlEntry.getId()), true);
    }


    /**
     * @param url      Null value means that we want to fetch a file from cache
     */
    private byte[] fetchAndCacheFile(String filePath, String url, boolean forceDownload) throws IOException {
        try {

            byte[] dataFromCache;

            // An empty cached file counts as missing, so the code falls through to download.
            if (!forceDownload && FileUtils.getFileSize(filePath) > 0) {
                dataFromCache = FileUtils.readBytes(filePath);

                if (dataFromCache != null) {
                    return dataFromCache;
                }
            }
        } catch (IOException ex) {
            // A read error is not fatal; a download is still tried when a url is given.
            LogUtils.info(TAG, "Content not found in file cache");

            //continue trying to download
        }
        //fetch from the Internet
        if (url != null) {
            byte[] data = NetworkUtils.fetchBytes(new URL(url));
            // The download overwrites the cache file, so the next cache read returns these bytes.
            FileUtils.writeBytes(data, filePath);

            LogUtils.debug(TAG, data.length + " bytes cached to " + filePath);
            return data;
        } else {
            //we are looking for a file that does not exist
            throw new FileNotFoundException("File not found " + filePath);
        }

    }

    public String getWorkingDirectory(Context context, UrlEntry item) {
        // The description is used unchanged as a directory name, so entries sharing a description
        // share a directory and differ only by id.
        String workingSubDir = item.getDescription();
        String appName = StoragePaths.getAppName(context);
        return "fentator" + File.separator + appName + "/" + workingSubDir;
    }

    private String getFilePath(String directory, String name, boolean mkdirs) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + directory);
        if (mkdirs && !file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath() + "/" + name;
    }

    public static ContentExtractor getContentExtractor(Context context) {

        if (UiHelper.isAmazonBuild()) {
            if (amazonModelManager == null) {
                try {
                    amazonModelManager = new JsonModelReader(context, "url-checker", "amazon-extractor-2.json");
                } catch (IOException e) {
                    throw new IllegalArgumentException("Could not load amazon model manager", e);
                }
            }

            // Throws ClassCastException if the loaded model is not an AmazonContentExtractor.
            return (AmazonContentExtractor) amazonModelManager.getModel();

        } else {
            // A new instance per call, so its pattern cache is not shared between callers.
            return new DefaultContentExtractor();
        }

    }

    protected Pattern getPattern(String regex) {
        Pattern pattern = patternsCache.get(regex);
        if (pattern == null) {
            // CASE_INSENSITIVE ignores tag and attribute case, and DOTALL lets '.' cross the line
            // breaks in HTML.
            pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            patternsCache.put(regex, pattern);
        }
        return pattern;
    }
}

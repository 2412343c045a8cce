/*
 * Builds absolute paths on external storage. It starts from a fixed subfolder of the external
 * root, then adds a per-app folder named after the app's label.
 */
package co.com.fentator.commons.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;

public class StoragePaths {
    public static String getAppFolderPath(Context context) {
        return buildStoragePath(getAppName(context));
    }

    public static String buildStoragePath(String appName) {
        return new File(getExternalRootPath() + File.separator + appName).getAbsolutePath();
    }

    public static String getExternalRootPath() {
        File externalDir = Environment.getExternalStorageDirectory();
        // When no external storage directory is returned, falls back to the public Downloads
        // folder and then to the Music folder.
        if (externalDir == null) {
            externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            if (externalDir == null) {
                externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            }
        }
        return new File(externalDir + File.separator + "examplestudio").getAbsolutePath();
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        int stringId = applicationInfo.labelRes;

        // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used;
        // otherwise the string resource is resolved for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}

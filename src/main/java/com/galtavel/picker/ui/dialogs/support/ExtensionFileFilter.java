package com.galtavel.picker.ui.dialogs.support;

import java.io.File;
import java.io.FileFilter;

/**
 * Lets directories through, and files unless a directory is being selected, only directories are
 * wanted or their name does not end with one of the extensions given (no extensions: every file).
 */
public class ExtensionFileFilter implements FileFilter {
    private final boolean onlyDirectories;
    private final String[] extensions;

    public ExtensionFileFilter(boolean selectDirectory, boolean onlyDirectories, String... extensions) {
        this.onlyDirectories = selectDirectory || onlyDirectories;
        this.extensions = extensions;
    }

    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        if (onlyDirectories) {
            return false;
        }
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}

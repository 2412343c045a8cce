/*
 * Shows an AlertDialog that lists the entries of a directory, so the user can walk the tree and
 * pick a file or, in directory mode, the current directory. It is set up through chained setters
 * for context, filter, start directory, listener and resources; build() must then run before
 * show(). build() and each navigation step call createAdapter, which refills the shared fileList
 * from currentDirectory. After build() it also puts a new adapter on the dialog's list view. The
 * chosen path is passed to OnFileSelectedListener.
 */
package com.galtavel.picker.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galtavel.picker.ui.dialogs.support.ExtensionFileFilter;
import com.galtavel.picker.ui.dialogs.support.FileListAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooserDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

    private AlertDialog alertDialog;
    private ListView listView;
    private File currentDirectory;
    /**
     * Shared with each adapter; loadFiles clears it and refills it on every navigation.
     */
    private List<File> fileList = new ArrayList<File>();

    private OnFileSelectedListener listener = null;

    /**
     * Defaults that setResources can override; build rejects a zero value.
     */
    private int titleResId = R.string.choose_file;
    private int positiveButtonResId = R.string.title_choose;
    private int negativeButtonResId = R.string.dialog_cancel;

    private String emptyText;

    /**
     * If setFilter is never called this stays null, and File.listFiles then accepts every entry.
     */
    private FileFilter fileFilter;
    private boolean selectDirectory;
    private Context _context;

    static FileFilter DIRECTORY_FILTER = new FileFilter() {
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    static FileFilter VISIBLE_FILTER = new FileFilter() {
        public boolean accept(File file) {
            return !file.isHidden();
        }
    };

    public interface OnFileSelectedListener {
        void onFileSelected(String path, File file);
    }

    public FileChooserDialog setContext(Context context) {
        _context = context;
        return this;
    }

    /**
     * The null branch needs an explicit null array. Calling with no extensions passes an empty
     * array, which goes to ExtensionFileFilter. With null, directory mode lists only directories,
     * and file mode lists all non-hidden entries.
     */
    public FileChooserDialog setFilter(boolean selectDirectory, boolean onlyDirectories, String... allowExtensions) {
        this.selectDirectory = selectDirectory;
        if (allowExtensions == null) {
            fileFilter = selectDirectory ? DIRECTORY_FILTER : VISIBLE_FILTER;
        }
        else {
            fileFilter = new ExtensionFileFilter(this.selectDirectory, onlyDirectories, allowExtensions);
        }
        return this;
    }

    /**
     * A null path starts at external storage, and a path that is not a directory is replaced by
     * its parent. Call this before build(), because createAdapter lists currentDirectory.
     */
    public FileChooserDialog setCurrentDirectory(String path) {
        if (path != null)
            currentDirectory = new File(path);
        else
            currentDirectory = Environment.getExternalStorageDirectory();

        if (!currentDirectory.isDirectory())
            currentDirectory = currentDirectory.getParentFile();

        return this;
    }

    public FileChooserDialog setFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public FileChooserDialog setResources(int titleResId, int positiveButtonResId, int negativeButtonResId) {
        this.titleResId = titleResId;
        this.positiveButtonResId = positiveButtonResId;
        this.negativeButtonResId = negativeButtonResId;
        return this;
    }

    public FileChooserDialog build() {
        if (titleResId == 0 || positiveButtonResId == 0 || negativeButtonResId == 0)
            throw new RuntimeException("withResources() should be called at first.");

        FileListAdapter adapter = createAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(titleResId);
        builder.setAdapter(adapter, this);
        // The positive button exists only in directory mode, where it reports the directory being
        // viewed.
        if (selectDirectory) {
            builder.setPositiveButton(positiveButtonResId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    if (listener != null && selectDirectory)
                        listener.onFileSelected(currentDirectory
                                .getAbsolutePath(), currentDirectory);
                    di.dismiss();
                }
            });
        }
        builder.setNegativeButton(negativeButtonResId, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                di.cancel();
            }
        });

        alertDialog = builder.create();
        // Replacing the list's item listener sends taps to onItemClick, so the dialog stays open
        // while navigating; the builder's onClick is empty.
        listView = alertDialog.getListView();
        listView.setOnItemClickListener(this);
        return this;
    }

    public FileChooserDialog show() {
        if (alertDialog == null || listView == null)
            throw new RuntimeException("call build() before show().");

        alertDialog.show();
        return this;
    }

    private void loadFiles() {
        fileList.clear();

        // listFiles returns null when the directory cannot be read; the list then holds only "..",
        // if there is a parent.
        File[] files = currentDirectory.listFiles(fileFilter);
        // A relative File named "..", which onItemClick recognises by name only.
        if (currentDirectory.getParent() != null)
            fileList.add(new File(".."));

        if (files != null) {
            for (File file : files) {
                fileList.add(file);
            }
        }

        // Sorted case-insensitively by name, with directories and files mixed; '.' sorts before
        // letters and digits, so ".." precedes such names.
        Collections.sort(fileList,
                new Comparator<Object>() {
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }

                    public int compareFiles(File f1, File f2) {
                        return f1.getName().toLowerCase()
                                .compareTo(f2.getName().toLowerCase());
                    }
                });
    }

    public void onClick(DialogInterface dialog, int which) {
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Ignores positions outside the current list.
        if (position >= 0 && position < fileList.size()) {
            File file = fileList.get(position);

            if (file.getName().equals(".."))
                currentDirectory = currentDirectory.getParentFile();
            else if (file.isDirectory())
                currentDirectory = file;

            // A regular file ends the dialog only in file mode and only when a listener is set.
            // Otherwise the list is reloaded; a regular file never becomes currentDirectory.
            if (!file.isDirectory() && !selectDirectory && listener != null) {
                listener.onFileSelected(file.getAbsolutePath(), file);
                alertDialog.dismiss();
            }
            else
                createAdapter();
        }
    }

    /**
     * During build() listView is still null, so the adapter is only returned; on later calls it
     * replaces the list view's adapter.
     */
    FileListAdapter createAdapter()
    {
        loadFiles();

        FileListAdapter adapter = new FileListAdapter(_context, fileList, R.layout.li_row_textview,
                emptyText);
        if (listView != null)
            listView.setAdapter(adapter);

        return adapter;
    }
}

/*
 * Backs a list view with a list of files. The position doubles as the item id, and each row is
 * either a reused view or a new one inflated from the given layout, showing the file's name.
 */
package com.galtavel.picker.ui.dialogs.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * One row per file showing its name.
 */
public class FileListAdapter extends BaseAdapter {
    private final Context context;
    private final List<File> files;
    private final int rowLayout;

    public FileListAdapter(Context context, List<File> files, int rowLayout, String emptyText) {
        this.context = context;
        this.files = files;
        this.rowLayout = rowLayout;
    }

    public int getCount() {
        return files.size();
    }

    public Object getItem(int position) {
        return files.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, or this cast fails. A convertView offered by
        // the list is reused as it is and only its text is replaced.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayout, parent, false));
        row.setText(files.get(position).getName());
        return row;
    }
}

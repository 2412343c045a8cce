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
 * One row per file showing its name; an empty list shows one row with the empty text, if any.
 */
public class FileListAdapter extends BaseAdapter {
    private final Context context;
    private final List<File> files;
    private final int rowLayout;
    private final String emptyText;

    public FileListAdapter(Context context, List<File> files, int rowLayout, String emptyText) {
        this.context = context;
        this.files = files;
        this.rowLayout = rowLayout;
        this.emptyText = emptyText;
    }

    public int getCount() {
        return files.isEmpty() && emptyText != null ? 1 : files.size();
    }

    public Object getItem(int position) {
        return position < files.size() ? files.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayout, parent, false));
        row.setText(position < files.size() ? files.get(position).getName() : emptyText);
        return row;
    }
}

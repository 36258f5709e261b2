/*
 * List adapter that shows each element of a caller-supplied list as one TextView holding
 * String.valueOf of the element, with the position doubling as the item id.
 */
package com.prinono.biochemical.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Holds the rows of the current page. Each row shows as its text.
 */
public class DataAdapter extends BaseAdapter {
    private final Context context;
    private List<?> data;

    /**
     * The list is kept by reference, not copied, so it must not be null, and later changes to it
     * show only after setData or another notifyDataSetChanged.
     */
    public DataAdapter(Context context, List<?> data) {
        this.context = context;
        this.data = data;
    }

    //替换数据并刷新
    public void setData(List<?> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call and convertView is never reused; a null element
        // shows as the text "null".
        TextView textView = new TextView(context);
        textView.setText(String.valueOf(data.get(position)));
        return textView;
    }
}

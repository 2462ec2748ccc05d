/*
 * Binds a list of string maps to help-question rows, putting each map's "title" value into the
 * row's question text view. getView inflates a new row on every call and ignores any recycled
 * view, so the holder stored in the tag is never read back.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobile.group.book.R;

import java.util.HashMap;
import java.util.List;

/**
 * 帮助问题列表的adapter
 */
public class AboutAdapter extends BaseAdapter {
    /**
     * Each map is expected to carry a "title" key, and this list is read directly on every count
     * and row call.
     */
    private List<HashMap<String, String>> data = null;
    private Context context = null;

    public AboutAdapter(Context context, List<HashMap<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public HashMap<String, String> getItem(int postion) {
        return data.get(postion);
    }

    @Override
    public long getItemId(int postion) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int postion, View view, ViewGroup root) {
        View vi = LayoutInflater.from(context).inflate(
                R.layout.more_about_help_item,
                null);
        ViewHolder holder = new ViewHolder();
        holder.question = (TextView) vi.findViewById(R.id.question);
        holder.question.setText(getItem(postion).get("title"));
        vi.setTag(holder);
        return vi;
    }

    private static class ViewHolder {
        public TextView question;
    }

}

/*
 * Renders each bookmark row, reusing recycled views through a ViewHolder kept in the view's tag. A
 * row shows the name, or the URL when the name is null or empty. It also shows the formatted
 * creation time when one exists, and a grey background when the item is checked. When history is
 * set, a date header appears above the first item and above any item whose day differs from the
 * item before it.
 */
package com.norrerel.app.bookmark;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrerel.app.R;
import com.norrerel.core.Public;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<Bookmark> {
    private int resourceId;
    /**
     * Set by the owner before the list is shown; it only enables the date section headers.
     */
    public boolean history;

    public BookmarkAdapter(Context context, int textViewResourceId, List<Bookmark> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bookmark item = getItem(position);
        View view;

        ViewHolder viewHolder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.layout = view.findViewById(R.id.layout);
            viewHolder.textViewName = view.findViewById(R.id.textViewName);
            viewHolder.textViewSection = view.findViewById(R.id.textViewSection);
            viewHolder.textViewCreateTime = view.findViewById(R.id.textViewCreateTime);
            view.setTag(viewHolder); // 将ViewHolder存储在View中（即将控件的引用存储在View中）
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag(); // 重新获取ViewHolder
        }
        // A null or empty name falls back to the URL, so each row shows some text.
        if (item.getName() != null &&
                item.getName().length() >= 1)
            viewHolder.textViewName.setText(item.getName());
        else
            viewHolder.textViewName.setText(item.getUrl());
        if (item.getCreateTime() != null) {
            viewHolder.textViewCreateTime.setVisibility(View.VISIBLE);
            viewHolder.textViewCreateTime.setText(Public.dateFormat.format(item.getCreateTime()));
        } else
            viewHolder.textViewCreateTime.setVisibility(View.GONE);

        // 显示被选中的条目
        if (item.isChecked()) {
            // Opaque light grey marks checked rows; the else branch resets recycled views to
            // white.
            viewHolder.layout.setBackgroundColor(0xffdddddd);
        } else {
            viewHolder.layout.setBackgroundColor(Color.WHITE);
        }

        // Hidden first because a recycled view may still show the header from its previous row.
        viewHolder.textViewSection.setVisibility(View.GONE);
        if (history) {
            if (item.getCreateTime() != null) {
                // Example: items whose formatted dates run D2, D2, D1 get headers at positions 0
                // and 2 only; if the previous item has no creation time, no header is shown.
                if ((position - 1) >= 0) {
                    Bookmark itemTop = getItem(position - 1);
                    if (itemTop.getCreateTime() != null &&
                            !Public.dateFormatDate.format(item.getCreateTime()).equals(Public.dateFormatDate.format(itemTop.getCreateTime()))) {
                        viewHolder.textViewSection.setVisibility(View.VISIBLE);
                        viewHolder.textViewSection.setText(Public.dateFormatDate.format(item.getCreateTime()));
                    }
                } else if (position == 0) {
                    viewHolder.textViewSection.setVisibility(View.VISIBLE);
                    viewHolder.textViewSection.setText(Public.dateFormatDate.format(item.getCreateTime()));
                }
            }
        }

        return view;
    }

    class ViewHolder {

        View layout;
        TextView textViewName;
        TextView textViewSection;
        TextView textViewCreateTime;
    }
}

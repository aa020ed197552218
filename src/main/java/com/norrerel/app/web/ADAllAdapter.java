/*
 * Renders each server block entry map as a row showing its url and updated_at text, with a filled
 * or empty check icon for the map's "on" flag. Views are recycled through a holder kept in each
 * view's tag.
 */
package com.norrerel.app.web;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerel.app.R;

import java.util.List;
import java.util.Map;

public class ADAllAdapter extends ArrayAdapter<Map<String, Object>> {

    private int resourceId;

    public ADAllAdapter(Context context, int textViewResourceId, List<Map<String, Object>> objects) {

        super(context, textViewResourceId, objects);

        resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Each map must hold non-null "url" and "updated_at" values, since both are turned into
        // text below.
        Map<String, Object> item = getItem(position);

        View view;
        ViewHolder viewHolder;

        // A new view is inflated only when none is recycled. Its holder keeps the three child
        // lookups, so reused views skip findViewById.
        if (convertView == null) {

            view = LayoutInflater.from(getContext()).inflate(resourceId, null);

            viewHolder = new ViewHolder();
            viewHolder.textViewName = view.findViewById(R.id.textViewName);
            viewHolder.textViewTip = view.findViewById(R.id.textViewTip);
            viewHolder.imageViewCheck = view.findViewById(R.id.dot_check);

            view.setTag(viewHolder);

        } else {

            view = convertView;

            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.textViewName.setText(item.get("url").toString());
        viewHolder.textViewTip.setText(item.get("updated_at").toString());

        // The "on" value is cast straight to boolean, matching the Boolean that the list screen
        // stores on each tap.
        if (item.containsKey("on") && (boolean) item.get("on")) {

            viewHolder.imageViewCheck.setImageResource(R.drawable.check_b);

        } else {

            viewHolder.imageViewCheck.setImageResource(R.drawable.check_a);
        }

        return view;
    }


    class ViewHolder {

        TextView textViewName;
        TextView textViewTip;
        ImageView imageViewCheck;
    }


}

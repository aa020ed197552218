/*
 * Renders each ADBlockItem as a row with its name, a tip shown only when the server list in
 * ADFilterTool holds the row's url, and a check icon. It also tells the settings screen whether
 * ticks may be edited, based on the two block preferences.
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
import com.norrerel.app.bookmark.ADBlockItem;
import com.norrerel.core.Public;

import java.util.List;

public class AdHostAdapter extends ArrayAdapter<ADBlockItem> {

    private int resourceId;

    public AdHostAdapter(Context context, int textViewResourceId, List<ADBlockItem> objects) {

        super(context, textViewResourceId, objects);

        resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ADBlockItem ai = getItem(position);

        View view;
        ViewHolder viewHolder;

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

        // A null or empty name falls back to the url.
        viewHolder.textViewName.setText(ai.getName() == null || ai.getName().length() < 1 ? ai.getUrl() : ai.getName());
        // The tip marks rows that the server list already blocks. It reads the shared map at draw
        // time, so it follows the latest reload.
        if (ADFilterTool.adMap.containsKey(ai.getUrl())) {
            viewHolder.textViewTip.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textViewTip.setVisibility(View.GONE);
        }

        // Any check value other than 0 draws as ticked.
        if (ai.getCheck() == 0) {

            viewHolder.imageViewCheck.setImageResource(R.drawable.check_a);

        } else {

            viewHolder.imageViewCheck.setImageResource(R.drawable.check_b);
        }

        return view;
    }

    /**
     * True only when blockAd, read with fallback true, and blockAdCustom, read with fallback
     * false, are both on.
     */
    public boolean editEnable() {

        return Public.getSp(getContext()).get("blockAd", true) && Public.getSp(getContext()).get("blockAdCustom", false);
    }

    class ViewHolder {

        TextView textViewName;
        TextView textViewTip;
        ImageView imageViewCheck;
    }


}

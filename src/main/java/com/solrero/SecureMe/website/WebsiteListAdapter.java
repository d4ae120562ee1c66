/*
 * Adapts a list of WebsiteWrapper to rows showing title and user name, using the view-holder
 * pattern. A new row is inflated once, and its two TextViews are looked up and kept in a
 * WebsiteHolder stored as the row's tag. Recycled rows reuse that holder instead of searching the
 * views again.
 */
package com.solrero.SecureMe.website;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrero.SecureMe.lite.R;

import java.util.ArrayList;

/**
 * Binds WebsiteWrapper rows to list items. The context must be an Activity, since getView casts it
 * to get the inflater.
 */
public class WebsiteListAdapter extends ArrayAdapter<WebsiteWrapper> {

    private int layoutResourceId;
    private Context context;

    public WebsiteListAdapter(Context context, int layoutResourceId, ArrayList<WebsiteWrapper> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        WebsiteHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and
        // given a holder.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new WebsiteHolder();
            holder.title = (TextView) row.findViewById(R.id.websiteListItemTextView);
            holder.username = (TextView) row.findViewById(R.id.websiteListItemUsername);

            row.setTag(holder);
        } else {
            // Any recycled row came from the branch above, so its tag is always a WebsiteHolder.
            holder = (WebsiteHolder) row.getTag();
        }
        // Text is set on every call, new or recycled, so a reused row never keeps the previous
        // item's values.
        holder.title.setText(getItem(position).getTitle());
        holder.username.setText(getItem(position).getUsername());

        return row;
    }

    static class WebsiteHolder {
        TextView title;
        TextView username;
    }
}

/*
 * Supplies rows for the break-attempt list from its own ArrayList rather than from ArrayAdapter's
 * storage. getCount reports that list's size, so the list view asks for exactly those positions.
 * Callers add, look up and remove records by position, then notify the adapter themselves.
 */
package com.solrero.SecureMe.breakAttempts;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.lite.R;

import java.util.ArrayList;

public class BreakAttemptsListAdapter extends ArrayAdapter<BreakAttemptsWrapper> implements Filterable {

    private Context context;
    private int layoutResourceId;
    private ArrayList<BreakAttemptsWrapper> breakAttempts;

    public BreakAttemptsListAdapter(Context context, int layoutResourceId) {

        super(context, layoutResourceId);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        breakAttempts = new ArrayList<BreakAttemptsWrapper>();
    }


    public void removeBreakAttempt(int baPosition) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        breakAttempts.remove(baPosition);
    }

    public BreakAttemptsWrapper getBreakAttempt(int baPosition) {
        return breakAttempts.get(baPosition);
    }

    public void addBreakAttempts(BreakAttemptsWrapper breakAttemptsWrapper) {
        breakAttempts.add(breakAttemptsWrapper);
    }

    @Override
    public int getCount() {
        return breakAttempts.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        BreakAttemptsHolder holder = null;

        if (row == null) {
            // The context must be an Activity, since its inflater is reached through a cast.
            LayoutInflater inflater = ((Activity) context)
                    .getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new BreakAttemptsHolder();
            holder.date = (TextView)row.findViewById(R.id.breakAttemptsDate);
            holder.password = (TextView)row.findViewById(R.id.breakAttemptsPassword);

            holder.photo = (ImageView) row.findViewById(R.id.breakAttemptsPhoto);
            // The holder stored as the row's tag lets recycled rows skip the findViewById lookups.
            row.setTag(holder);

        } else {
            holder = (BreakAttemptsHolder) row.getTag();
        }

        // All three views are set on every call, because a recycled row still shows the previous
        // record's values. The photo is rotated by -90 degrees in every row.
        holder.photo.setImageBitmap(Utilities.decodeSampledBitmap(breakAttempts.get(position).getShot(), 100, 100));
        holder.photo.setRotation(-90);
        String date = breakAttempts.get(position).getDate();
        holder.date.setText(date);
        holder.password.setText(breakAttempts.get(position).getPassword());

        return row;
    }




    static class BreakAttemptsHolder {
        private TextView date;
        private TextView password;
        private ImageView photo;
    }

}

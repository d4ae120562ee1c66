/*
 * Turns NoteWrapper objects into list rows that show each note's title and preformatted date
 * string. Each row is inflated once from the given layout and keeps its two TextViews in a
 * NotesHolder tag, so recycled rows skip the view lookups. The row count and contents both come
 * from the notesList field, which refresh can point at a different list.
 */
package com.solrero.SecureMe.note;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.solrero.SecureMe.lite.R;

import java.util.ArrayList;

public class NoteListAdapter extends ArrayAdapter<NoteWrapper> implements Filterable {

    private int layoutResourceId;
    /**
     * The same list object the caller passed in, not a copy, so the caller's later changes show up
     * after a notify.
     */
    private ArrayList<NoteWrapper> notesList;
    private Context context;

    public NoteListAdapter (Context context , int layoutResourceId, ArrayList<NoteWrapper> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        notesList = data;
    }
    /**
     * Swaps the list that getView reads and the row count comes from.
     */
    public void refresh(ArrayList<NoteWrapper> data){
        notesList=data ;
        notifyDataSetChanged ();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // The count follows notesList, so after refresh the new list's size drives the number of
        // rows.
        return notesList.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NotesHolder holder;

        if (row == null) {
            // The context must be an Activity, since its inflater is reached by this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new NotesHolder();
            holder.note = (TextView) row.findViewById(R.id.txtRowNote);
            holder.date = (TextView) row.findViewById(R.id.txtRowDate);

            // Storing the holder in the tag lets a recycled row reuse its looked-up TextViews.
            row.setTag(holder);
        } else {
            holder = (NotesHolder) row.getTag();
        }
        if (notesList.size() != 0) {
            if (notesList.get(position) != null) {
                String note =notesList.get(position).getTitle();
                holder.note.setText(note);
                // The date string was fixed when the wrapper was built, so it does not advance
                // while the list stays on screen.
                holder.date.setText(notesList.get(position).getDateString());
            }else {
                row=null;
            }
        }else {
            row=null;
        }

        return row;
    }

    static class NotesHolder {
        TextView note ;
        TextView date;
    }
}

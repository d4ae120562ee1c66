/*
 * Lists stored notes by decrypted title and a short relative date, and opens the editor for a
 * tapped or new note. Building the view hides any open keyboard, reads every row of the note-title
 * query, wraps each row in a NoteWrapper and hands the list to NoteListAdapter. A tap passes the
 * row's database id, "update note" and the stored date to a new NoteEditor; the add menu item
 * passes only "new note". Both replace the content frame and go onto the back stack, so popping
 * the editor recreates this view and reloads the list.
 */
package com.solrero.SecureMe.note;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.solrero.SecureMe.BaseClass;
import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;

import java.util.ArrayList;

public class NoteList extends BaseClass {
    private SharedPreferences sharedPref ;
    /**
     * Created on the first load and reused for later reloads.
     */
    private CryptoService decrypter;
    /**
     * Reused across reloads and cleared each time. The adapter and the click listener read this
     * same list by position, so a tapped row maps to the right note.
     */
    private ArrayList<NoteWrapper> arrayList;
    private ListView notesList;

    private InputMethodManager imm;
    private FrameLayout noteListBodyLayout;
    private DatabaseAdapter dbAdapter;
    private NoteListAdapter noteListAdapter;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.addNewNote:
                //create note Editor and put the value of action to be "new note"
                Fragment mFragment = new NoteEditor();
                Bundle b = new Bundle();
                b.putString("action", "new note");
                mFragment.setArguments(b);

                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, mFragment, "note editor")
                        .addToBackStack(null)
                        .commit();

                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        //set the title of the action bar
        getActivity().getActionBar().setTitle(R.string.services_note);

    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView= layoutInflater.inflate(R.layout.note_list, container, false);

        InitializeLayout();
        return rootView;
    }

    private void InitializeLayout(){
        sharedPref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
        imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        noteListBodyLayout=(FrameLayout)rootView.findViewById(R.id.noteListBodyLayout);
        // Hides a keyboard left open, for example by the editor this list returns from.
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        dbAdapter=new DatabaseAdapter(getActivity());


        notesList=(ListView)rootView.findViewById(R.id.notesList);
        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Fragment mFragment = new NoteEditor();
                Bundle b = new Bundle();
                // Keys match what NoteEditor reads: "noteID", "action" and "date".
                b.putInt("noteID",arrayList.get(position).getIdInDB());
                b.putString("action", "update note");
                b.putLong("date", arrayList.get(position).getDate());
                mFragment.setArguments(b);

                getFragmentManager().beginTransaction().addToBackStack(null)
                        .replace(R.id.content_frame, mFragment)
                        .commit();
            }
        });


        populateNotesList();
    }


    private void populateNotesList(){
        NoteWrapper noteWrapper=null ;
        if (decrypter==null){
            decrypter=CryptoService.getInstance(getActivity());
        }
        if (arrayList ==null) {
            arrayList = new ArrayList<>();
        }
        // Clearing keeps a reload from appending duplicates to the list kept from the previous
        // view.
        if (!arrayList.isEmpty()){
            arrayList.clear();
        }

        Cursor c =dbAdapter.getAllNotesTitles();
        // With no rows, moving to position 0 leaves the cursor after the last row, so the loop
        // never runs and the list is empty.
        c.moveToPosition(0);
        while (!c.isAfterLast()){
            try {
                // Values are read as strings and parsed. A parse or decrypt failure drops just
                // that row, so list positions can run behind cursor positions.
                noteWrapper=new NoteWrapper(c.getPosition(),
                        Integer.parseInt(c.getString(c.getColumnIndex("id"))),
                        decrypter.decrypt(c.getString(c.getColumnIndex("title"))),
                        Long.parseLong(c.getString(c.getColumnIndex("date"))));
                arrayList.add(noteWrapper);
            } catch (Exception e) {
                // A row that fails to read is left out of the list.
                Utilities.appendLog(e);
            }
            c.moveToNext();
        }
        c.close();

        // A fresh adapter is bound on every load, wrapping the same list instance.
        noteListAdapter= new NoteListAdapter(getActivity(),R.layout.note_list_item,arrayList);
        notesList.setAdapter(noteListAdapter);
        noteListAdapter.notifyDataSetChanged();
        // The database is closed only after the cursor has been fully read and closed.
        dbAdapter.closeDB();
    }

    /**
     * Shows a message with one OK button; when finish is true, pressing OK also finishes the
     * hosting activity.
     */
    private void showErrorAlert(String msg,final boolean finish){
        AlertDialog.Builder errorAlert=new AlertDialog.Builder(getActivity());
        errorAlert.setTitle(R.string.alert_error);
        errorAlert.setMessage(msg);
        errorAlert.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    getActivity().finish();
                }
            }
        });
        errorAlert.show();
    }
}

/*
 * Shows one note for writing or reading, choosing its mode from the "action" argument. "new note"
 * starts with the edit field. "update note" loads the row named by "noteID", decrypts it into the
 * read-only view and fills the day/time header from the "date" argument. A long press on the
 * read-only view copies its text into the edit field, and saving copies it back, hides the
 * keyboard and swaps the menu from save to delete. Menu save and delete pop this fragment off the
 * back stack to return to the list; the back key runs the same save path but does not pop here.
 */
package com.solrero.SecureMe.note;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrero.SecureMe.BaseClass;
import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;

import java.util.Calendar;

public class NoteEditor extends BaseClass {
    /**
     * Mode string from the arguments, compared against "new note" and "update note"; any other
     * value makes the menu setup, save and delete branches do nothing.
     */
    private String action ;
    private DatabaseAdapter dbAdapter;
    /**
     * Fetched only in update mode, so it stays null while writing a new note.
     */
    private CryptoService decrypter;
    /**
     * Text last loaded or saved; saveNote compares against it to skip a database write when
     * nothing changed.
     */
    private String oldNote;
    /**
     * Editable field; saveNote only saves when this field is visible and non-empty.
     */
    private TextView tvEdit ;
    private TextView tvView;
    private TextView txtDay;
    private TextView txtTime;
    /**
     * Kept from onCreateOptionsMenu so later mode switches can toggle items; it is null until the
     * menu is built, which the focus listener checks for.
     */
    private Menu mMenu;
    private InputMethodManager imm;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note_editor, menu);
        mMenu =menu ;
        // An existing note opens read-only, so save stays hidden until editing begins; a new note
        // has no stored row to delete.
        if (action.equals("update note")){
            menu.findItem(R.id.saveNote).setVisible(false);
        }else if (action.equals("new note")){
            menu.findItem(R.id.deleteNote).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.saveNote :
                // Passing false marks this as a menu action, so a saved new note pops the fragment
                // afterwards.
                saveNote(false);
                break ;

            case R.id.deleteNote :
                deleteNote();
                break ;
        }
        return false;
    }

    private void deleteNote(){
        // Asks for confirmation; only the positive button acts, and the negative listener is
        // empty.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_warning)
                .setMessage(R.string.alert_message_delete)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A new note has no row yet, so confirming only leaves the editor without
                        // touching the database.
                        if (action.equals("new note")){
                            goToNoteList(false);
                        }else if (action.equals("update note")) {
                            // Row id placed in the arguments by NoteList when the note was tapped.
                            int id =getArguments().getInt("noteID");
                            dbAdapter.deleteNote(id);
                            Toast.makeText(getActivity(),R.string.toast_deleted,Toast.LENGTH_SHORT).show();
                            goToNoteList(false);
                        }
                    }
                })

                // The negative button only dismisses the dialog.
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .show();
    }

    /**
     * With true, leaving is left to the back-key handling, so nothing happens here; with false,
     * one back-stack entry is popped, returning to the fragment that opened the editor.
     */
    private void goToNoteList(boolean backButtonPressed){
        if (!backButtonPressed) {
            getFragmentManager().popBackStack();
        }
    }

    private void saveNote(boolean backButtonPressed){
        // New note: if both fields are empty, the editor is left with no write. If the edit field
        // is visible and non-empty, its trimmed text is added. Any other combination, such as an
        // empty edit field with text in the view, does nothing.
        if (action.equals("new note")){

            if (tvEdit.getText().toString().equals("") && tvView.getText().toString().equals("")){

                goToNoteList(backButtonPressed);

            }else if(!tvEdit.getText().toString().equals("") && tvEdit.getVisibility() == View.VISIBLE){
                dbAdapter.addNote(tvEdit.getText().toString().trim());
                Toast.makeText(getActivity(), R.string.toast_saved, Toast.LENGTH_SHORT).show();
                // After a save the header shows no day, and the time label shows the saved message
                // instead of a time.
                txtDay.setText("");
                txtTime.setText(R.string.toast_saved);
                goToNoteList(backButtonPressed);
            }
        }else if (action.equals("update note")){
            // Update mode only acts while editing with a non-empty field; an empty edit field is
            // neither saved nor deleted.
            if (!tvEdit.getText().toString().equals("") && tvEdit.getVisibility() == View.VISIBLE) {
                // The comparison is exact and untrimmed, so "abc " against "abc" counts as a
                // change. Unlike addNote above, the untrimmed text is stored.
                if (!tvEdit.getText().toString().equals(oldNote)) {
                    String note = tvEdit.getText().toString();
                    try {
                        int id = getArguments().getInt("noteID");
                        dbAdapter.updateNote(id, note);
                        // The baseline moves only after updateNote returns, so a failed write
                        // keeps the old baseline and a later save tries again.
                        oldNote = note;

                        Toast.makeText(getActivity(), R.string.toast_saved, Toast.LENGTH_SHORT).show();
                        switchToViewMode();
                    } catch (Exception e) {
                        Utilities.appendLog(e);
                    }
                } else if(tvEdit.getText().toString().equals(oldNote)) {
                    // Unchanged text needs no write, but the screen still returns to read-only
                    // view.
                    switchToViewMode();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key saves exactly like the menu, but passes true so saveNote does not pop the
        // back stack itself.
        saveNote(true);
    }

    private void switchToViewMode(){
        // The view shows what was just saved before the edit field is hidden.
        tvView.setText(tvEdit.getText());
        tvEdit.setVisibility(View.INVISIBLE);
        tvView.setVisibility(View.VISIBLE);
        // This matches the update-mode menu, because a saved note now has a row that can be
        // deleted.
        mMenu.findItem(R.id.saveNote).setVisible(false);
        mMenu.findItem(R.id.deleteNote).setVisible(true);
        // The keyboard is hidden through whichever view holds focus; with no focused view it is
        // left as is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        rootView= layoutInflater.inflate(R.layout.note_editor, container, false);
        imm=(InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // Read before anything else in the fragment uses it; the menu, save and delete paths all
        // depend on it being set here.
        action = getArguments().getString("action");
        dbAdapter= new DatabaseAdapter(getActivity());
        txtDay= (TextView)rootView.findViewById(R.id.txtNoteDay);
        txtTime = (TextView)rootView.findViewById(R.id.txtNoteTime);

        tvEdit =(TextView) rootView.findViewById(R.id.txtNote);
        // Focus on the edit field means editing has begun, so the keyboard is requested.
        tvEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus on the edit field means editing has begun, so save becomes available once
                // the menu exists (a new note's menu already shows save).
                if (hasFocus){
                    if (mMenu != null) mMenu.findItem(R.id.saveNote).setVisible(true);
                    showSoftInput();
                }
            }
        });

        tvView =(TextView) rootView.findViewById(R.id.lblNote);
        //enable scrolling in the note
        tvView.setMovementMethod(new ScrollingMovementMethod());
        // A long press switches to editing. The edit field is cleared and then given the displayed
        // text, so it holds exactly the shown note.
        tvView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tvEdit.setVisibility(View.VISIBLE);
                tvView.setVisibility(View.INVISIBLE);
                tvEdit.setText("");
                tvEdit.append(tvView.getText());

                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        if (action.equals("update note")){
            // A missing id defaults to 0, which is treated as "no note": nothing is loaded and the
            // views keep their layout visibility.
            int noteID =getArguments().getInt("noteID",0) ;

            if (noteID != 0){
                if (decrypter == null){
                    decrypter=CryptoService.getInstance(getActivity());
                }

                tvEdit.setVisibility(View.INVISIBLE);
                tvView.setVisibility(View.VISIBLE);
                imm.hideSoftInputFromInputMethod(tvView.getWindowToken(), 0);
                // If decryption failed, getNoteFromDB returns null. TextView shows null as empty,
                // so oldNote becomes "".
                tvView.setText(getNoteFromDB(noteID));
                oldNote=tvView.getText().toString();
                setupHeaderTexts();
            }
        }else if (action.equals("new note")){
            // A new note asks for the keyboard at once, for whichever view currently has focus.
            showSoftInput();
        }

        return rootView;
    }

    private void showSoftInput(){
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void setupHeaderTexts(){
        // Timestamp in milliseconds passed by NoteList; getLong gives 0 if the key is absent.
        long date =getArguments().getLong("date");
        fillHeaderTexts(date);
    }

    /**
     * Compares the note's time with now from year down to minute. Example: saved at 14:05 with now
     * at 16:20 in the same day gives "Today" and "2 hours ago"; saved at 16:05 with now at 16:20
     * gives "15 min ago". The previous day of the year shows "yesterday" with a zero-padded hh:mm.
     * Other days in the same year show the weekday name, then the month abbreviation and day of
     * month. Other years add the year after the day and month.
     */
    private void fillHeaderTexts(long d){
        // Calendar.MONTH counts from 0, so it indexes monthNames directly; DAY_OF_WEEK counts from
        // 1 for Sunday, hence the minus one below.
        String [] monthNames={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        String [] dayNames={"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};

        Calendar cal = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();

        cal.setTimeInMillis(d);
        String[] time = new String[2];

        if (cal.get(Calendar.YEAR)==calNow.get(Calendar.YEAR)) {
            if (cal.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR)) {
                if (cal.get(Calendar.HOUR_OF_DAY) == calNow.get(Calendar.HOUR_OF_DAY)) {
                    if (cal.get(Calendar.MINUTE) == calNow.get(Calendar.MINUTE)) {
                        txtDay.setText("Today");
                        txtTime.setText((calNow.get(Calendar.SECOND) - cal.get(Calendar.SECOND)) + " sec ago");
                    } else {
                        txtDay.setText("Today");
                        txtTime.setText((calNow.get(Calendar.MINUTE) - cal.get(Calendar.MINUTE)) + " min ago");
                    }
                } else {
                    txtDay.setText("Today");
                    txtTime.setText((calNow.get(Calendar.HOUR_OF_DAY) - cal.get(Calendar.HOUR_OF_DAY)) + " hours ago");
                }
            } else if (cal.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR) - 1) {
                txtDay.setText("yesterday");
                // Single digits are padded: hour 9 becomes "09", while hour 10 stays "10".
                time[0] = cal.get(Calendar.HOUR_OF_DAY) <= 9 ? "0" + cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR_OF_DAY) + "";
                time[1] = cal.get(Calendar.MINUTE) <= 9 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE) + "";
                txtTime.setText(time[0] + ":" + time[1]);
            } else {
                txtDay.setText(dayNames[cal.get(Calendar.DAY_OF_WEEK) - 1] + "");
                txtTime.setText(monthNames[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH));
            }
        }else {
            txtDay.setText(dayNames[cal.get(Calendar.DAY_OF_WEEK) - 1] + "");
            txtTime.setText(cal.get(Calendar.DAY_OF_MONTH) + " " + monthNames[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR));
        }
    }

    /**
     * Reads the first row the adapter returns for this id, closes the cursor and database, then
     * decrypts the stored text. Any exception in closing or decrypting is logged and yields null.
     */
    private CharSequence getNoteFromDB(int noteID) {
        Cursor c =  dbAdapter.getNote(noteID);
        String enNote ;
        String note ;

        // Assumes the id exists; an empty cursor would make the read below throw outside the try
        // block.
        c.moveToPosition(0);
        enNote =c.getString(c.getColumnIndex("note"));
        c.close();
        try {
            dbAdapter.closeDB();
            note=decrypter.decrypt(enNote);
        } catch (Exception e) {
            Utilities.appendLog(e);
            note=null;
        }

        return note;
    }

}

/*
 * Robolectric tests of the notes screen, reached as menu position 1: notes are written, listed by
 * title, opened, edited and deleted, and stored titles must not be plain text. write adds one note
 * through the add and save menu items. list first checks that NoteList is the shown fragment, then
 * returns its ListView. dump joins the stored title column as it lies in the database. App.idle()
 * follows each fragment change so that pending transactions run before views are looked up.
 */
package com.solrero.SecureMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;
import com.solrero.SecureMe.note.NoteList;
import com.solrero.SecureMe.note.NoteWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	private MainActivity main;

	private void write(String text) {
		shadowOf(main).clickMenuItem(R.id.addNewNote);
		App.idle();
		main.findViewById(R.id.txtNote).requestFocus(); // the user's tap on the field
		App.type(main, R.id.txtNote, text);
		shadowOf(main).clickMenuItem(R.id.saveNote);
		App.idle();
	}

	private ListView list() {
		assertEquals(NoteList.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
		return (ListView) main.findViewById(R.id.notesList);
	}

	private String dump() {
		StringBuilder all = new StringBuilder();
		Cursor c = new DatabaseAdapter(main).getAllNotesTitles();
		// Column 1 of the titles cursor is read as stored, so dump shows the database form, which
		// the test expects not to contain "milk".
		while (c.moveToNext())
			all.append(c.getString(1));
		c.close();
		return all.toString();
	}

	@Test
	public void addOpenEditAndDeleteNotes() {
		((android.app.ActivityThread) org.robolectric.RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		main = App.unlocked().get();
		App.choose(main, 1);
		write("buy milk and eggs");
		write("call home");
		assertEquals(2, list().getCount());
		// The listed title is cut from the note's text: "buy milk and eggs" lists as "buy milk
		// and", while the shorter "call home" is kept whole.
		assertEquals("buy milk and", ((NoteWrapper) list().getItemAtPosition(0)).getTitle());
		assertEquals("call home", ((NoteWrapper) list().getItemAtPosition(1)).getTitle());
		assertFalse(dump().contains("milk"));

		list().performItemClick(null, 0, 0);
		App.idle();
		TextView note = (TextView) main.findViewById(R.id.lblNote);
		assertEquals("buy milk and eggs", note.getText().toString());
		// A note saved during the test is expected to show the day as "Today".
		assertEquals("Today", ((TextView) main.findViewById(R.id.txtNoteDay)).getText().toString());
		// A long click on the shown note opens txtNote for editing, which the typing below relies
		// on.
		note.performLongClick();
		App.type(main, R.id.txtNote, "buy bread");
		shadowOf(main).clickMenuItem(R.id.saveNote);
		App.idle();
		assertEquals("buy bread", note.getText().toString());
		note.performLongClick();
		App.type(main, R.id.txtNote, "buy milk and eggs"); // back to the first text
		shadowOf(main).clickMenuItem(R.id.saveNote);
		App.idle();
		main.onBackPressed();
		App.idle();
		// After back, the list again shows the first note's title, so the last save took effect.
		assertEquals("buy milk and", ((NoteWrapper) list().getItemAtPosition(0)).getTitle());

		// Position 1 is "call home"; deleting it leaves one note in the list and one in the
		// database.
		list().performItemClick(null, 1, 1);
		App.idle();
		shadowOf(main).clickMenuItem(R.id.deleteNote);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list().getCount());
		assertEquals(1, new DatabaseAdapter(main).countNotes());
	}

	@Test
	public void emptyNotesAreNotStoredAndBackSavesOnce() {
		main = App.unlocked().get();
		App.choose(main, 1);
		// Saving an empty note through the menu is expected to store nothing.
		write("");
		assertEquals(0, list().getCount());
		shadowOf(main).clickMenuItem(R.id.addNewNote);
		App.idle();
		App.type(main, R.id.txtNote, "kept by back");
		// Back from an unsaved note stores it once; the second back, from the list, finishes the
		// activity, and the database still holds one note, not two.
		main.onBackPressed();
		App.idle();
		assertEquals(1, list().getCount());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(1, new DatabaseAdapter(main).countNotes());
	}

	@Test
	public void aNoteThatFailsToDecryptIsLeftOut() {
		main = App.unlocked().get();
		// The first note is stored under another key, so only the note stored under App.KEY is
		// expected in the list.
		CryptoService.password = "another key";
		new DatabaseAdapter(main).addNote("old note");
		CryptoService.password = App.KEY;
		new DatabaseAdapter(main).addNote("kept note");
		App.choose(main, 1);
		assertEquals(1, list().getCount());
		assertEquals("kept note", ((NoteWrapper) list().getItemAtPosition(0)).getTitle());
	}
}

package com.solrero.SecureMe.databaseProvider;

import android.database.Cursor;

/**
 * This interface is used by both DatabaseProvider and DatabaseAdapter
 */
public interface DatabaseInterface {

	/**
	 * closing DB
	 */
	public void closeDB();

	/**
	 * clearing table
	 */
	void clearTable();

	/**
	 * adding note to database.
	 * @return the row id of the new note, or -1 if unsuccessful.
	 */
	long addNote(String note);

	/**
	 * Getting note by id
	 */
	Cursor getNote(int noteID);

	/**
	 * deleting note by id
	 */
	void deleteNote(int noteId);

	/**
	 * Getting the titles of all notes in the database
	 */
	Cursor getAllNotesTitles();

	/**
	 * update currently added notes
	 */
	void updateNote(int noteId, String note);

	/**
	 * adding website data to the database
	 */
    void addWebsite(String title, String username, String password,
                    String url, String comment);
	/**
	 * updating website data in database
	 */
	void updateWebsite(int dbID, String title, String username,
			String password, String url, String comment);


	/**
	 * getting one website data
	 */
	Cursor getWebsite(int id);


	/**
	 * getting all website titles
	 */
	Cursor getAllWebsiteTitles();

	/**
	 * deletes a website with ID
	 */
	void deleteWebsite(int id);

	/**
	 * counts number of notes
	 */
	int countNotes();

	/**
	 * counts number of websites
	 */
	int countWebsites();

	/**
	 * Stores one image row under the given hash code. removeImage later uses that code to find and
	 * delete it.
	 */
	void addImage(int hashCode, byte[] photo, String name, String originalLocation, String date);

	/**
	 * removes an image by hash code and returns its original location
	 */
	String removeImage(int hashCode);

	/**
	 * getting all images from database
     */
	Cursor getAllImages();

	/**
	 * Counts the rows in the image table.
	 */
	int countImages();
}

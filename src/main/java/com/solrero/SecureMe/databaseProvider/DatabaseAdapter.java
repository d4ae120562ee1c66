/*
 * Passes each DatabaseInterface call straight to the DatabaseProvider it creates and adds no logic
 * of its own. The provider's behavior therefore applies unchanged, including its encryption,
 * database closing and cursor handling.
 */
package com.solrero.SecureMe.databaseProvider;

import android.content.Context;
import android.database.Cursor;

/**
 * Adapter class for DatabaseProvider
 */

public class DatabaseAdapter implements DatabaseInterface {

    private DatabaseProvider db;

    /**
     * Constructor
     * Make a DatabaseProvider db
     */
    public DatabaseAdapter(Context con) {

        db = new DatabaseProvider(con);
    }

    @Override
    public void clearTable() {

        db.clearTable();
    }

    @Override
    public long addNote(String note) {
        return db.addNote(note);
    }

    @Override
    public Cursor getNote(int noteID) {
        // The returned cursor stays open, and so does the database. The caller must close the
        // cursor when done.
        return db.getNote(noteID);
    }

    @Override
    public void deleteNote(int noteID) {
        db.deleteNote(noteID);

    }

    @Override
    public Cursor getAllNotesTitles() {
        return db.getAllNotesTitles();
    }

    @Override
    public void closeDB() {

        // Closes the provider's helper. A later call reopens the database through
        // getWritableDatabase or getReadableDatabase.
        db.closeDB();


    }


    @Override
    public void updateNote(int id, String note) {
        db.updateNote(id, note);

    }


    @Override
    public void addWebsite(String title, String username, String password,
                           String url, String comment) {
        db.addWebsite(title, username, password, url, comment);

    }


    @Override
    public void updateWebsite(int id, String title, String username,
                              String password, String url, String comment) {

        db.updateWebsite(id, title, username, password, url, comment);

    }

    @Override
    public Cursor getWebsite(int id) {

        return db.getWebsite(id);
    }

    @Override
    public Cursor getAllWebsiteTitles() {
        return db.getAllWebsiteTitles();
    }

    @Override
    public void deleteWebsite(int id) {
        db.deleteWebsite(id);

    }

    @Override
    public int countNotes() {
        return db.countNotes();
    }

    @Override
    public int countWebsites() {
        return db.countWebsites();
    }

    @Override
    public void addImage(int hashCode, byte[] photo, String name, String originalLocation, String date) {
        db.addImage(hashCode, photo, name, originalLocation, date);
    }

    @Override
    public String removeImage(int hashCode) {
        // Returns the stored location of the removed image. The provider throws if no row has that
        // hash code.
        return db.removeImage(hashCode);
    }

    @Override
    public Cursor getAllImages() {
        return db.getAllImages();
    }

    /**
     * Not declared by DatabaseInterface, so it is reachable only through a DatabaseAdapter
     * reference. It selects by row id, not by hash code.
     */
    public Cursor getImage(int id) {
        return db.getImage(id);
    }

    @Override
    public int countImages() {
        return db.countImages();
    }
}

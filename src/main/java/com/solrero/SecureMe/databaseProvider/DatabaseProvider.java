/*
 * Stores notes, website logins and images in three SQLite tables of one database file. Note and
 * website text is encrypted through CryptoService before it is written, while image bytes are
 * stored as given. Most write methods open the database, write, and close the helper at once.
 * Single-row and listing reads return an open cursor that the caller closes, while the count
 * methods close both the cursor and the database themselves. Each database call reassigns the
 * shared db field, so it holds only the handle of the latest call.
 */
package com.solrero.SecureMe.databaseProvider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrero.SecureMe.CryptoService;
import com.solrero.SecureMe.Utilities;

/**
 * Class to communicate with the database
 * Adding, deleting, information...
 * 
 */
public class DatabaseProvider extends SQLiteOpenHelper implements
		DatabaseInterface {

    public static final String DBNAME = "SecureMe.db";
    private final String NOTETABLE = "SecureNote";
    private final String ID = "id";
    private final String NOTE_TITLE = "title";
    private final String NOTE = "note";
    /**
     * Shared by the note and image tables, and both fill it with the current time in milliseconds.
     */
    private final String DATE = "date";

    private final String WEBSITE_TABLE = "Website";
    private final String WEBSITE_TITLE = "title";
    private final String USERNAME = "username";
    private final String PASSWORD = "password";
    private final String URL = "url";
    private final String COMMENT = "comment";

    private final String IMAGE_TABLE = "Image";
    private final String HASH_CODE = "hash_code";
    private final String IMAGE = "image";
    private final String NAME = "name";
    /**
     * Maps to the column named location.
     */
    private final String ORIGINAL_LOCATION = "location";


    private Context con;
    /**
     * Reassigned by each database call, so it holds whichever handle the last call opened.
     */
    private SQLiteDatabase db;
    /**
     * Created in onCreate, which runs only when the database file is first made, or else created
     * lazily in encrypt.
     */
    private CryptoService encrypter;
    private SharedPreferences sharedPref;

    public DatabaseProvider(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising this number changes no tables.
        super(context, DBNAME, null, 1);
        con = context;
        sharedPref = con.getSharedPreferences("pref", Context.MODE_PRIVATE);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The helper calls onCreate on the first open of a missing database file. These schemas
        // must match the ones clearTable recreates.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTETABLE
                + " (id integer primary key autoincrement, title text not null, note text not null, date text not null);");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + WEBSITE_TABLE
                + " (id integer primary key autoincrement, title text not null, username text, password text,url text, comment text );");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE
                + " (id integer primary key autoincrement,hash_code integer not null, image blob not null, name text not null, location text not null, date text not null);");
        encrypter = new CryptoService(con);


    }

    /******************************************************************************************************
     *
     *
     *
     *			Clearing Database					Clearing Database					Clearing Database
     *
     *
     *
     ******************************************************************************************************/

    //clears the whole table.
    @Override
    public void clearTable() {
        // Drops and recreates all three tables, so every note, website and image row is lost.
        // Unlike the other writers, it does not call closeDB.
        db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + NOTETABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTETABLE
                + " (id integer primary key autoincrement, title text not null, note text not null, date text not null);");
        db.execSQL("DROP TABLE IF EXISTS " + WEBSITE_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + WEBSITE_TABLE
                + " (id integer primary key autoincrement, title text not null, username text, password text,url text, comment text );");
        db.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE
                + " (id integer primary key autoincrement, hash_code integer not null, image blob not null, name text not null, location text not null, date text not null);");
    }

    /******************************************************************************************************

     Upgrade Database					Upgrade Database					Upgrade Database

     ******************************************************************************************************/


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /******************************************************************************************************
     *
     *
     *
     *			Adding to Database					Adding to Database					Adding to Database
     *
     *
     *
     ******************************************************************************************************/

    //adds one row to the database
    @Override
    public long addNote(String note) {
        this.db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The title is the first words of the note, encrypted separately from the full text. If
        // encrypt fails it returns null, the not-null columns reject the row, and insert returns
        // -1.
        cv.put(NOTE_TITLE, encrypt(getTitle(note)));
        cv.put(NOTE, encrypt(note));
        // Stored as milliseconds since the epoch in a column with text affinity.
        cv.put(DATE, System.currentTimeMillis());

        // NOTE_TITLE is the null-column hack, used only if the values were empty.
        long id = db.insert(NOTETABLE, NOTE_TITLE, cv);
        closeDB();
        return id;
    }

    @Override
    public void updateNote(int id, String note) {

        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(NOTE_TITLE, encrypt(getTitle(note)));
        values.put(NOTE, encrypt(note));
        values.put(DATE, System.currentTimeMillis());

        // The where clause is built from the int, so id 7 gives id=7. If no row matches, nothing
        // is updated.
        db.update(NOTETABLE, values, "" + ID + "=" + id, null);
        closeDB();
    }

    /*
     adding note header
      */

    private String getTitle(String note) {
        // Splits on single spaces and keeps at most three tokens: "buy milk and eggs" gives "buy
        // milk and", one word gives that word, and an empty note gives an empty title. A double
        // space yields an empty token, so "a  b" comes back unchanged.
        String[] splitText = note.split(" ");
        if (splitText.length == 1)
            return splitText[0];
        else if (splitText.length == 2)
            return splitText[0] + " " + splitText[1];
        else {
            return splitText[0] + " " + splitText[1] + " " + splitText[2];
        }
    }

    /******************************************************************************************************
     *
     *
     *
     *			Getting Data					Getting Data					Getting Data
     *
     *
     *
     ******************************************************************************************************/

    //returns a cursor containing the notes content
    @Override
    public Cursor getNote(int id) {
        db = getReadableDatabase();
        // The id is compared as quoted text such as '7', which SQLite converts for the integer
        // column, so the match still works. The database stays open for the returned cursor.
        Cursor note = db.query(NOTETABLE, new String[]{NOTE}, ID + "= '"
                + id + "'", null, null, null, null);
        return note;
    }

    //returns a cursor containing the header of the notes and date
    @Override
    public Cursor getAllNotesTitles() {
        db = getReadableDatabase();
        // There is no ORDER BY, so rows come in SQLite's scan order. Titles come back encrypted,
        // as stored.
        Cursor allTitles = db.query(NOTETABLE, new String[]{ID, NOTE_TITLE, DATE},
                null, null, null, null, null);

        return allTitles;
    }


    @Override
    public void deleteNote(int noteId) {
        db = getWritableDatabase();
        // The id is passed as a bound argument rather than joined into the clause.
        db.delete(NOTETABLE, ID + "=?",
                new String[]{String.valueOf(noteId)});
        closeDB();
    }

    //Websites

    /**
     * adds a website to the database
     */
    @Override
    public void addWebsite(String title, String username, String password,
                           String url, String comment) {

        this.db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Each field is encrypted on its own. Only the title column is not null, so a null from
        // encrypt on the title makes the insert fail, and the insert's result is discarded.
        cv.put(WEBSITE_TITLE, encrypt(title));
        cv.put(USERNAME, encrypt(username));
        cv.put(PASSWORD, encrypt(password));
        cv.put(URL, encrypt(url));
        cv.put(COMMENT, encrypt(comment));
        db.insert(WEBSITE_TABLE, WEBSITE_TITLE, cv);
        closeDB();
    }

    /**
     * updates the website with the given id
     */
    @Override
    public void updateWebsite(int id, String title, String username,
                              String password, String url, String comment) {
        db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(WEBSITE_TITLE, encrypt(title));
        cv.put(USERNAME, encrypt(username));
        cv.put(PASSWORD, encrypt(password));
        cv.put(URL, encrypt(url));
        cv.put(COMMENT, encrypt(comment));

        db.update(WEBSITE_TABLE, cv, "" + ID + "=" + id, null);
        closeDB();
    }


    /**
     * getting one website data
     */
    @Override
    public Cursor getWebsite(int id) {
        db = getReadableDatabase();
        // Returns the five encrypted fields without the id, matched by the same quoted-id clause
        // as getNote.
        Cursor website = db.query(WEBSITE_TABLE, new String[]{
                WEBSITE_TITLE, USERNAME, PASSWORD, URL, COMMENT}, ID
                + "= '" + id + "'", null, null, null, null);
        return website;
    }

    /**
     * getting all website titles
     */
    @Override
    public Cursor getAllWebsiteTitles() {
        db = getReadableDatabase();
        // Lists the id, title and username of every website, still encrypted.
        Cursor allTitles = db.query(WEBSITE_TABLE, new String[]{ID,
                        WEBSITE_TITLE, USERNAME}, null, null, null, null,
                null);
        return allTitles;
    }

    /**
     * deletes a website with ID
     */
    @Override
    public void deleteWebsite(int id) {
        db = getWritableDatabase();
        db.delete(WEBSITE_TABLE, ID + "=?", new String[]{String.valueOf(id)});
        closeDB();
    }

    /**
     * responsible for encrypting data
     */
    private String encrypt(String text) {

        // Creates the CryptoService on first use when onCreate did not run in this instance.
        if (encrypter == null) {
            encrypter = new CryptoService(con);
        }
        String s = null;
        try {
            s = encrypter.encrypt(text);
        } catch (Exception e) {
            Utilities.appendLog(e);
        }
        return s;

    }
    @Override

    public void closeDB() {
        // SQLiteOpenHelper.close closes the open database, and the next get call reopens it.
        close();
    }

    /**
     * function to count the number of rows in a table
     */
    @Override
    public int countNotes() {

        db = getReadableDatabase();
        // Counts by fetching every row and reading the cursor size, then closes the cursor and the
        // database before returning.
        Cursor counter = db.query(NOTETABLE, new String[]{"*"}, null, null,
                null, null, null);

        int c = counter.getCount();

        counter.close();
        db.close();

        return c;

    }

    /**
     * function to count the number of rows in a table
     */
    @Override
    public int countWebsites() {

        db = getReadableDatabase();
        Cursor counter = db.query(WEBSITE_TABLE, new String[]{"*"}, null, null,
                null, null, null);

        int c = counter.getCount();

        counter.close();
        db.close();

        return c;

    }

    @Override
    public void addImage(int hashCode, byte[] photo, String name, String originalLocation, String date) {
        this.db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(HASH_CODE, hashCode);
        // Image bytes go into the blob column unencrypted, and the DATE column gets the insert
        // time in milliseconds.
        cv.put(IMAGE, photo);
        cv.put(NAME, name);
        cv.put(ORIGINAL_LOCATION, originalLocation);
        cv.put(DATE, System.currentTimeMillis());


        db.insert(IMAGE_TABLE, NAME, cv);
        closeDB();
    }

    /**
     * removes an image by hash code and returns its original location
     */
    @Override
    public String removeImage(int hashCode) {

        db = getWritableDatabase();
        // The location is read before the delete, since the row is gone afterwards.
        // getOriginalLocation reassigns db, and the helper hands back the already open handle.
        String originalLocation = getOriginalLocation(hashCode);
        // Deletes every row with this hash code, since the column is not unique.
        db.delete(IMAGE_TABLE, HASH_CODE + "=?", new String[]{String.valueOf(hashCode)});
        closeDB();
        return originalLocation;

    }

    private String getOriginalLocation(int hashCode) {
        db = getReadableDatabase();
        Cursor origLocation = db.query(IMAGE_TABLE, new String[]{ORIGINAL_LOCATION}, HASH_CODE + "=" + hashCode, null, null, null, null);
        // Requires a matching row: on an empty cursor moveToFirst returns false and getString
        // throws. With several matches, the first row's location is returned.
        origLocation.moveToFirst();
        String location = origLocation.getString(origLocation.getColumnIndex(ORIGINAL_LOCATION));
        origLocation.close();
        return location;
    }

    @Override
    public Cursor getAllImages() {
        db = getReadableDatabase();
        // Returns only the hash code and image bytes of every row.
        Cursor allImages = db.query(IMAGE_TABLE, new String[]{HASH_CODE, IMAGE},
                null, null, null, null, null);

        return allImages;
    }

    public Cursor getImage(int id) {

        db = getReadableDatabase();
        // Selects by row id, unlike removeImage, which selects by hash code.
        Cursor image = db.query(IMAGE_TABLE, new String[]{IMAGE}, ID
                + "= " + id, null, null, null, null);
        return image;
    }

    @Override
    public int countImages() {
        db = getReadableDatabase();
        Cursor counter = db.query(IMAGE_TABLE, new String[]{"*"}, null, null,
                null, null, null);

        int c = counter.getCount();
        counter.close();
        db.close();
        return c;
    }
}

/*
 * Plain value holder that WebsiteListAdapter reads for each row. toString returns the title, so
 * any view that renders the object as text shows the title.
 */
package com.solrero.SecureMe.website;

/**
 * One list row: its list position, database id, decrypted title and user name.
 */
public class WebsiteWrapper {
    private int IdInList;
    private int IdInDB;
    private String title;
    private String username;

    public WebsiteWrapper(int IdInList, int IdInDB, String title, String username) {
        this.IdInList = IdInList;
        this.IdInDB = IdInDB;
        this.title = title;
        this.username = username;
    }

    /**
     * The database id used to find the row again, since list positions shift.
     */
    public int getIdInDB() {
        return IdInDB;
    }

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return this.title;
    }
}

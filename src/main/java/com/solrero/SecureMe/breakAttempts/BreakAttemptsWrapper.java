/*
 * Serializable record of one break attempt: a photo as bytes, a date string, the entered password
 * and a hash code, which BreakAttempts also uses as the record's file name when deleting it.
 */
package com.solrero.SecureMe.breakAttempts;

import java.io.Serializable;

public class BreakAttemptsWrapper implements Serializable {

    private int hashCode;
    private byte[] shot;
    private String date;
    private String password;

    public BreakAttemptsWrapper(int hashCode, byte[] shot, String date, String password) {

        this.hashCode = hashCode;
        this.shot = shot;
        this.date = date;
        this.password = password;
    }

    public int getHashCode() {
        return hashCode;
    }

    public byte[] getShot() {
        return shot;
    }

    public String getDate() {
        return date;
    }

    public String getPassword() {
        return password;
    }
}

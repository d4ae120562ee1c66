/*
 * Holds one listed note: its cursor position, database id, decrypted title and timestamp, plus a
 * display string computed from the timestamp at construction. setDate changes only the timestamp;
 * dateString keeps the value made in the constructor.
 */
package com.solrero.SecureMe.note;

import java.util.Calendar;

public class NoteWrapper {
    /**
     * Cursor position the row was read from; skipped rows mean it can differ from the index in the
     * displayed list.
     */
    private int IdInList ;
    private int IdInDB;
    private long date;
    private String title ;
    private String dateString;


    public NoteWrapper(int IdInList, int IdInDB,String title,long date){
        this.IdInList=IdInList;
        this.IdInDB=IdInDB;
        this.title=title;
        this.date=date;
        // setupDate reads this.date, so it must run after date is assigned.
        this.dateString=setupDate();
    }

    public long getDate() {
        return date;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getIdInList() {
        return IdInList;
    }

    public void setIdInList(int idInList) {
        IdInList = idInList;
    }

    public int getIdInDB() {
        return IdInDB;
    }

    public void setIdInDB(int idInDB) {
        IdInDB = idInDB;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    @Override
    public String toString(){
        return this.title;
    }

    /**
     * Transforms the note's date (in milliseconds) into a readable format
     * @return String that contains the date
     */
    private String setupDate(){
        // Indexed by Calendar.MONTH, which counts from 0.
        String [] monthNames={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        String finalDate ="" ;

        Calendar calNote=Calendar.getInstance();
        calNote.setTimeInMillis(this.date);
        Calendar calNow= Calendar.getInstance();
        calNow.setTimeInMillis(System.currentTimeMillis());

        // Example: a note at 10:15:20 read at 10:15:50 on the same day gives "30 sec ago". The
        // previous day of the year gives "yesterday". Other days in the same year give the month
        // abbreviation and day of month. Other years give the day of month, then the month
        // abbreviation and the year.
        if(calNote.get(Calendar.YEAR)==calNow.get(Calendar.YEAR)) {
            if (calNote.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR)){
                if (calNote.get(Calendar.HOUR_OF_DAY) == calNow.get(Calendar.HOUR_OF_DAY)){
                    if (calNote.get(Calendar.MINUTE) == calNow.get(Calendar.MINUTE)){
                        finalDate=(calNow.get(Calendar.SECOND)-calNote.get(Calendar.SECOND))+ " sec ago";
                    }else {
                        finalDate=(calNow.get(Calendar.MINUTE)-calNote.get(Calendar.MINUTE))+ " min ago";
                    }
                }else {
                    finalDate=(calNow.get(Calendar.HOUR_OF_DAY)-calNote.get(Calendar.HOUR_OF_DAY))+ " hours ago";
                }
            }else if(calNote.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR)-1){
                finalDate="yesterday" ;
            }else{
                finalDate=monthNames[calNote.get(Calendar.MONTH)]+" "+ calNote.get(Calendar.DAY_OF_MONTH);
            }
        }else {
            finalDate=calNote.get(Calendar.DAY_OF_MONTH)+" "+monthNames[calNote.get(Calendar.MONTH)]+" "+calNote.get(Calendar.YEAR);
        }
        return finalDate;
    }
}

/*
 * One EVENTS row in memory: its data, its timestamp kept as text, and integer type.
 */
package com.bd.android.shared.stats;

public class EventDBEntry{
    public String data;
    public String timeStamp;
    public int type;

    public EventDBEntry(String data, String timeStamp, int type){
        this.data = data;
        this.timeStamp = timeStamp;
        this.type = type;
    }
}

/*
 * One STATS row in memory; saveEntry writes sData, type and timeStamp, the time into an integer
 * column.
 */
package com.bd.android.shared.stats;

public class StatsDBEntry{
    public String sData;
    public long timeStamp;
    public int type;

    public StatsDBEntry(){

    }

    public StatsDBEntry(String data, long timeStamp, int type){
        this.sData = data;
        this.timeStamp = timeStamp;
        this.type = type;
    }
}

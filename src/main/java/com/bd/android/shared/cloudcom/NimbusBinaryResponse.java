/*
 * Plain holder for status, byte counts, binary response parts and error text.
 */
package com.bd.android.shared.cloudcom;

public class NimbusBinaryResponse {
    public int statusCode;
    public int totalSent;
    public int totalReceived;
    public byte[][] responses;
    public String error;

}

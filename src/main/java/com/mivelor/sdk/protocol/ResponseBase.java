package com.mivelor.sdk.protocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base class of the responses read from the center: the error fields and the string
 * format (16 bit length, then the bytes rotated as the requests write them).
 */
public abstract class ResponseBase
{
    /** error code returned by the server, 0 when none*/
    protected int errorCode = 0;
    /** error message returned by the server*/
    protected String errorMessage = "";

    /** reads the object from the stream*/
    public abstract void readFrom(DataInputStream dis) throws IOException;

    /** reads a body that follows the object, if the response has one*/
    public void readBody(DataInputStream dis) throws IOException
    {}

    public final int getErrorCode()
    {
        return errorCode;
    }

    public final String getErrorMessage()
    {
        return errorMessage;
    }

    /** reads a string with a 16 bit length prefix, its bytes rotated back*/
    public static String readString(DataInputStream dis) throws IOException
    {
        int len = dis.readUnsignedShort();
        byte[] bytes = new byte[len];
        dis.readFully(bytes);
        return new String(BitRotator.rotateRightAll(bytes));
    }

    /** skips a string with a 16 bit length prefix*/
    public static void skipString(DataInputStream dis) throws IOException
    {
        int len = dis.readUnsignedShort();
        dis.skipBytes(len);
    }
}

package com.mivelor.sdk.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Base class for the requests
 */
public abstract class Message2 implements Serializable
{
    /** base interface serialization method, each instance knows how to serialize itself into the stream*/
    public abstract void writeTo(DataOutputStream dos) throws IOException;
    
    /** writes a string with a 16 bit length prefix, its bytes rotated*/
    public static void writeShortString(DataOutputStream dos, String str) throws IOException
    {
        byte[] bytes = str.getBytes();
        dos.writeShort((short)bytes.length);
        dos.write(BitRotator.rotateLeftAll(bytes));    	
    }
    
    /** writes a string with a 32 bit length prefix, its bytes rotated*/
    public static void writeIntString(DataOutputStream dos, String str) throws IOException
    {
        byte[] bytes = str.getBytes();
        dos.writeInt(bytes.length);
        dos.write(BitRotator.rotateLeftAll(bytes));    	
    }
    
    public static final byte TYPE_ZERO = 0;
    
    public static final byte TYPE_THREE = 3;
    
    public static final byte TYPE_FOUR = 4;
    
    public static final byte TYPE_EIGHT = 8;      
    
    public static final byte TYPE_TWENTY = 20;
    
    public static final byte TYPE_TWENTY_TWO = 22;
    
    public static final byte TYPE_TWENTY_THREE = 23;
    
    public static final byte TYPE_TWENTY_FOUR = 24;
    
    public static final byte TYPE_TWENTY_FIVE = 25;
    
}

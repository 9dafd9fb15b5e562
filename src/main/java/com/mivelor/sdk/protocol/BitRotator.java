package com.mivelor.sdk.protocol;

/**
 * This class should be used for (de)coding URL key values
 * this class rotates each byte of an array by one 
 * bit, in place.
 */
public final class BitRotator
{
    private static final boolean ENCODE_ENABLED = true;
    private static final boolean DECODE_ENABLED = true;
    
    public static byte rotateLeft(byte b)
    {
        return (byte)((b << 1) | ((b >> 7) & 0x01));
    }
    
    public static byte[] rotateLeftAll(byte[] bytes)
    {
    	if(!ENCODE_ENABLED)
    		return bytes;
    	
        for(int i = 0; i < bytes.length; ++i)
            bytes[i] = rotateLeft(bytes[i]);
        
        return bytes;
    }
    
    private static byte rotateRight(byte b)
    {
        return (byte) ((b >> 1) & 0x7F | (b << 7) & 0x80);
    }
    
    public static byte[] rotateRightAll(byte[] bytes)
    {
    	if(!DECODE_ENABLED)
    		return bytes;
    	
        for(int i = 0; i < bytes.length; ++i)
            bytes[i] = rotateRight(bytes[i]);
     
        return bytes;
    }
}

package com.mivelor.sdk.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ClassifyKeyRequest class that is used to create key request message.
 */
public final class ClassifyKeyRequest extends Message2 implements Serializable2
{
    /** key of the requested url*/
    private String key;
    /** requested url*/
    private String url;
   
    /**
     * public constructor
     * @param url the raw url request to classify
     * @param key hashed key of the requested url.
     */
    public ClassifyKeyRequest(String url, String key)
    {
        this.url = url;
        this.key = key;
    }

    private static void validate() throws IOException, ClassNotFoundException{}
    
    /** 
	 * the main method of the Serializable2 interface - this function writes
	 * the object into the stream tpassed in - should always start with a type
	 * identifier
     * @param dos the output stream serializing this object 
     * @throws IOException 
     */ 
    @Override
    public final void writeTo(DataOutputStream dos) throws IOException
    {
    	dos.writeByte(TYPE_FOUR);
        writeShortString(dos, url);
        writeShortString(dos, key);
    }
}

package com.mivelor.sdk.protocol;

import com.mivelor.sdk.util.Log2;
import com.mivelor.sdk.util.Strings;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * this class holds the classify url request object that is sent to
 * the CTU URL Filter sever. the serialized object contains the following items:
 *            protocol type identifier (22)
 *            hashed key
 *            key
 *            raw url (empty if the url is not sent)
 *            url priority level
 *            is url flagged identifier
 */
public final class ClassifyUrlRequest extends Message2 implements Serializable2
{
    /** if url should be sent to server*/
    private boolean sendUrl;
	/** if url should be flagged by server*/
	private boolean flagged;
    /** requested level of priority*/
    private int level;
    /** key of the url*/
    private String key;
    /** requested url*/
    private String url;
   
    /**
     *  public constructor
     * @param url the requested url to categorize
     * @param key the key of the url 
     */
    public ClassifyUrlRequest(String url,String key)
    {
        this.url = url;
        this.key = key;
        
        sendUrl = true;
        flagged = true;
        level = 0; 
    }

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
    	dos.writeByte(TYPE_TWENTY_TWO);
    	String sk = Strings.hash(key);
    	writeShortString(dos, sk);
        writeShortString(dos, key);
        
        if(!sendUrl){
        	url = "";
        }
        
        Log2.debug("ClassifyUrlRequest.writeTo()", "Key=" + key + ", Hashed=" +sk+ ", RawURL=" + url);
        
        writeIntString(dos, url);
        dos.writeInt(level);
        dos.writeByte(flagged ? 0x01 : 0x00);    	
    }
}

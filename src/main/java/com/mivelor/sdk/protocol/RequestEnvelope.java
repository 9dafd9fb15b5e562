package com.mivelor.sdk.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * this class represents the first block that is allways sent as
 * a first object incoming to the URL filter server.
 */
public final class RequestEnvelope extends Message2 implements Serializable2
{
    /** static 16bit UID*/
	public final static short PROTOCOL_ID = 279;
	/** static 32bit UID*/
	public final static int MAGIC = 0x87654321;
    /** protocol version identifier*/
	private static byte version = 0x00;
	/** sequence number identifier*/
	private static int nextRequestId = 1;
	/** static string container for the client name*/
    private static String clientName = "";
    /** client version string*/
    private static String clientVersion = "";
   
    /**
     * public default constructor
     */
    public RequestEnvelope()
    {}
    
    /**
     * public constructor
     * @param name name of the client
     */
    public RequestEnvelope(String name)
    {
        if(name != null)
            clientName = name;
    }
    
    /**
     * represents the web-apps name
     * @param name the client name
     */
    private static synchronized void setClientName(String name)
    {
         clientName = name;
    }
    
    /**
     * returns next sequential id
     * @return returns next sequential id
     */
    private static synchronized int nextRequestId()
    {
        return nextRequestId++;
    }

    /**
	 * returns the ctu sdk client name
     * @return the ctu sdk client name
     */
    private static synchronized String getClientName()
    {
        return clientName;
    }
    
    /**
	 * returns the current 
     * @return the current sending request id
     */
    public final int getRequestId()
    {
        return requestId;
    }

    /**
     * Request id identifier representing the current
     * active request id.
     */
    private int requestId;
    
    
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
        dos.writeShort(PROTOCOL_ID);
        dos.writeInt(MAGIC);
        dos.writeByte(version);
        
        // increase comunication sequential unique 
        // identifier
        requestId = RequestEnvelope.nextRequestId();
        
        dos.writeInt(requestId);
        writeShortString(dos, clientName);
        writeShortString(dos, clientVersion);
    }
}

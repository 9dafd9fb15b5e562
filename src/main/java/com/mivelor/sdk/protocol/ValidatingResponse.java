package com.mivelor.sdk.protocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * represents the server's validation response message. This class extracts 
 * the error codes and messages returned as a result to a bad request. 
 */
public final class ValidatingResponse extends ResponseBase implements Deserializable
{
	/** static 32bit UID*/
    public static final int RESPONSE_MAGIC = 0xFEDCBA98;
    /** status code returned by server*/
    private byte status;
    /** sequence number of the communication for request-response mapping*/
    private int requestId;
    
    /**
     * public contructor
     * @param requestId sequence number of the request\response this object represents
     */
    public ValidatingResponse(int requestId)
    {
        this.requestId = requestId;
    }
    
    @Override
    public final void readFrom(DataInputStream dis) throws IOException
    {}

    /**
     * Checks the magic and the request id, then reads the error code and message.
     */
    @Override
    public final void readBody(DataInputStream dis) throws IOException
    {
        if(RESPONSE_MAGIC != dis.readInt())
            throw new IOException("-1:Invalid response format");
        
        status = dis.readByte();
        
        if(dis.readInt() != requestId)
            throw new IOException("-1:Invalid response format: bad request id");

        errorCode = dis.readInt();
        errorMessage = readString(dis);
    }
}

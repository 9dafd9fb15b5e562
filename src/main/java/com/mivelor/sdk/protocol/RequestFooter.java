package com.mivelor.sdk.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ends the list of request items.
 */
public final class RequestFooter extends Message2 implements Serializable2
{
    @Override
    public final void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeByte(TYPE_ZERO);
    }
}

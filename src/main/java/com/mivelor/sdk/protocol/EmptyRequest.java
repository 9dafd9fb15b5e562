package com.mivelor.sdk.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Empty request item: only its type identifier.
 */
public final class EmptyRequest extends Message2 implements Serializable2
{
    @Override
    public final void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeByte(TYPE_THREE);
    }
}

package com.mivelor.sdk.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes itself into a request, starting with its type identifier.
 */
public interface Serializable2
{
    void writeTo(DataOutputStream dos) throws IOException;
}

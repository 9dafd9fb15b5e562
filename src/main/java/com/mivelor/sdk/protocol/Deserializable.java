package com.mivelor.sdk.protocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An object that reads itself from a response.
 */
public interface Deserializable
{
    void readFrom(DataInputStream dis) throws IOException;
}

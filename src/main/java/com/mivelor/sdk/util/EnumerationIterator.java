/*
 * Adapts a legacy Enumeration to the raw Iterator interface, forwarding hasNext and next straight
 * to it, so callers can walk it with iterator-style code.
 */
package com.mivelor.sdk.util;

import java.util.Enumeration;
import java.util.Iterator;

final class EnumerationIterator implements Iterator
{
    private Enumeration enumeration;

    public EnumerationIterator(Enumeration enumeration)
    {
        this.enumeration = enumeration;
    }

    public final boolean hasNext()
    {
        return enumeration.hasMoreElements();
    }

    public final Object next()
    {
        return enumeration.nextElement();
    }

    /**
     * Removal is always refused, because an Enumeration gives no way to delete the element it just
     * returned.
     */
    public final void remove()
    {
        throw new UnsupportedOperationException("Can't change underlying enumeration");
    }
}

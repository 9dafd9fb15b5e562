/*
 * Parses a block of "Name: value" lines, separated by LF or CRLF, into a raw HashMap of trimmed
 * names to trimmed values.
 */
package com.mivelor.sdk.util;

import java.util.HashMap;

public final class HeaderMap extends HashMap
{
    public HeaderMap() { }

    public HeaderMap(String headers)
    {
        parseHeaders(headers);
    }

    private void parseHeaders(String headers)
    {
        String[] headerLines = headers.split("\\r?\\n");
        for (String line : headerLines)
        {
            // The limit of 2 splits only at the first colon, so "Host: a:80" maps Host to "a:80".
            // Lines with no colon are skipped, and a repeated name keeps its last value.
            String[] headerTokens = line.split(":", 2);
            if (headerTokens.length == 2)
                this.put(headerTokens[0].trim(), headerTokens[1].trim());
        }
    }
}

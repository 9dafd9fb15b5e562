/*
 * Lists the four states NORMAL, ESCAPE, ESC_CRNL and COMMENT as a package-private enum.
 */
package com.mivelor.sdk.util;

enum ParseState
{
        NORMAL,
        ESCAPE,
        ESC_CRNL,
        COMMENT
}

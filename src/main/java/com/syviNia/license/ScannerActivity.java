/*
 * Declares an empty subclass of ActivityCompat with no members of its own.
 */
package com.syviNia.license;

import androidx.core.app.ActivityCompat;

public class ScannerActivity extends ActivityCompat {
}

/*
 * Receives the outcome of a delete, or an intent the app must launch to obtain storage access.
 */
package com.bd.android.shared.fileaccess;

import android.content.Intent;

public interface FileAccessCallback {

    void onDeleteSuccess();
    void onDeleteFail();
    void onRequestAccess(Intent intent, int requestCode, boolean forceUse);
}

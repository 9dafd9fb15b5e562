/*
 * Deletes a file with a plain File.delete first. If that fails and the file is on removable
 * storage, the file and callback are stored in the shared fields. Each persisted URI permission is
 * then offered to deleteFile, which starts a background delete once a URI's root matches the file
 * path. If none matches, the app is asked to open the system document-tree picker, and the picked
 * result returns through onRequestAccessResult. A failed delete of a non-removable file is
 * reported at once.
 */
package com.bd.android.shared.fileaccess;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.util.List;

public class SafFileAccess extends FileAccess {

    SafFileAccess(Context context) {
        super(context);
        // REQUEST_CODE is static in FileAccess, so the most recently constructed subclass decides
        // which request code onRequestAccessResult accepts.
        REQUEST_CODE = FileAccessHelper.SAF_REQUEST_CODE;
    }

    @Override
    public void delete(@NonNull File file, @NonNull FileAccessCallback callback) {
        if (legacyDelete(file)) {
            callback.onDeleteSuccess();
        } else {
            if (Environment.isExternalStorageRemovable(file)) {
                mFile = file;
                mCallback = callback;

                // try to restore persisted permissions
                ContentResolver resolver = mContext.getContentResolver();
                List<UriPermission> permissions = resolver.getPersistedUriPermissions();

                for (UriPermission permission : permissions) {
                    Uri persistedUri = permission.getUri();
                    // True means the background delete has started, not that it succeeded. The
                    // outcome reaches the callback later on the main looper.
                    boolean matchingUri = deleteFile(persistedUri);
                    if (matchingUri) {
                        return;
                    }
                }

                // No persisted grant covers the file, so forceUse is true and the app must show
                // the picker.
                callback.onRequestAccess(buildIntent(), REQUEST_CODE, true);
            } else {
                callback.onDeleteFail();
            }
        }
    }

    /**
     * Build an Intent to open the system's document picker. The folder on the sd card is accessible.
     *
     * @return An Intent for the document picker.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Intent buildIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // These flags ask for a grant that can be persisted and that covers the tree's
        // descendants. The takePersistableUriPermission call and the child lookups in
        // deleteFromUri depend on both.
        int flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        intent.addFlags(flags);

        // open Ext SD card
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

        return intent;
    }
}

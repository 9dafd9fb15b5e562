/*
 * Handles deletes on Android N and later. A plain File.delete is tried first; on failure
 * StorageManager supplies the file's volume. For a mounted non-primary volume, the file and
 * callback are stored, and the persisted URI permissions are only checked for a matching root; no
 * delete starts here. The app always receives a volume access intent, and the actual delete runs
 * when the result arrives in onRequestAccessResult. A primary or unknown volume is handed to
 * SafFileAccess, while a missing StorageManager or unmounted volume fails at once.
 */
package com.bd.android.shared.fileaccess;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.N)
public class SdaFileAccess extends FileAccess {

    SdaFileAccess(Context context) {
        super(context);
        // Sets the shared static request code to 102 for every FileAccess until another subclass
        // is constructed.
        REQUEST_CODE = FileAccessHelper.SV_REQUEST_CODE;
    }

    @Override
    public void delete(@NonNull File file, @NonNull FileAccessCallback callback) {
        if (legacyDelete(file)) {
            callback.onDeleteSuccess();
        } else {
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager != null) {
                StorageVolume storageVolume = storageManager.getStorageVolume(file);
                if (storageVolume != null && !storageVolume.isPrimary()) {
                    // If the volume is not mounted, the delete is reported as failed.
                    if (Environment.MEDIA_MOUNTED.equals(storageVolume.getState())) {
                        mFile = file;
                        mCallback = callback;

                        // try to restore persisted permissions
                        ContentResolver resolver = mContext.getContentResolver();
                        List<UriPermission> permissions = resolver.getPersistedUriPermissions();
                        boolean matchingUri = false;

                        for (UriPermission permission : permissions) {
                            Uri persistedUri = permission.getUri();
                            // Only checks the root. Unlike SafFileAccess, no delete is started for
                            // a persisted grant that matches.
                            matchingUri = isAppropriateRootUri(persistedUri);
                            if (matchingUri) {
                                break;
                            }
                        }

                        // The parent path is passed as the directory argument. When this yields
                        // null, the call with null that follows asks for access to the whole
                        // volume instead.
                        Intent accessIntent = storageVolume.createAccessIntent(file.getParent());

                        if (accessIntent == null) {
                            accessIntent = storageVolume.createAccessIntent(null);
                        }

                        // forceUse is false only when some persisted grant already matched, for
                        // example an existing grant on the card's root.
                        callback.onRequestAccess(accessIntent, REQUEST_CODE, !matchingUri);

                    } else {
                        callback.onDeleteFail();
                    }
                } else {
                    // Constructing SafFileAccess resets the static REQUEST_CODE to 101. Its delete
                    // then applies its own removable-storage check.
                    SafFileAccess safFileAccess = new SafFileAccess(mContext);
                    safFileAccess.delete(file, callback);
                }

            } else {
                callback.onDeleteFail();
            }
        }
    }
}

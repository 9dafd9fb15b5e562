package com.bd.android.shared.fileaccess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.bd.android.shared.asyncs.BdExecutorService;
import com.bd.android.shared.asyncs.IFutureListener;
import com.bd.android.shared.asyncs.INotifyingExecutorService;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Deletes files with a plain File.delete first and falls back to a document tree grant. mFile and
 * mCallback hold a single pending request, so a new delete replaces the previous one.
 */
public abstract class FileAccess {

    /**
     * Used internally to return the result of requesting access to a file.
     */
    static int REQUEST_CODE = -1;
    protected FileAccessCallback mCallback;
    protected Context mContext;
    File mFile;

    private INotifyingExecutorService mExecutorService;

    FileAccess(Context context) {
        mContext = context;
        mExecutorService = new BdExecutorService();
    }

    /**
     * Deletes a given file or folder. If a permission issue arises, the callback will be used to obtain the required
     * access.
     * @param file The file we want to delete.
     * @param callback After we finish the background part of the operation we use this callback to notify the app.
     */
    public abstract void delete(@NonNull File file, @NonNull FileAccessCallback callback);

    /**
     * Used to handle activity results.
     */
    public void onRequestAccessResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE == requestCode) {

            if (mCallback == null) {
                return;
            }

            // A granted tree is persisted first, so the next delete can reuse it without asking
            // again.
            if (resultCode == Activity.RESULT_OK) {
                takeUriPermission(data.getData(), data.getFlags());
                // deleteFile reports success later through the callback. A false return here only
                // means the chosen tree does not hold the file.
                if (!deleteFile(data.getData()))
                    mCallback.onDeleteFail();
            } else {
                mCallback.onDeleteFail();
            }
        }
    }

    /**
     * The tree's display name must appear as a whole path segment of the file path, and the URI
     * must end in an encoded ":" (%3A), which marks a volume root rather than a subfolder.
     */
    boolean isAppropriateRootUri(Uri uri) {
        DocumentFile treeUri = DocumentFile.fromTreeUri(mContext, uri);
        String root = treeUri.getName();
        if (!mFile.getPath().contains("/" + root + "/"))
            return false;

        String lastPart = uri.getEncodedPath();
        return lastPart.matches(".*%3A$");
    }

    private boolean deleteFromUri(Uri uri) {
        boolean result = false;
        DocumentFile baseFile = DocumentFile.fromTreeUri(mContext, uri);

        // Cuts everything up to the tree name. For "/storage/ABCD/dir/a.txt" with the tree named
        // ABCD this leaves "/dir/a.txt", which is then walked one segment at a time.
        String cutUri = mFile.getPath().replaceFirst(".*?/" + Pattern.quote(baseFile.getName()) + "(?=/)", "");
        String[] splits = cutUri.split("/");

        DocumentFile fileToDelete = baseFile;
        for (String spl : splits) {
            if (!spl.isEmpty()) {
                // findFile returns null for a missing segment, and the next loop pass would then
                // throw.
                fileToDelete = fileToDelete.findFile(spl);
            }
        }
        // When the path adds no segments, the walk ends on the tree root, and the root must never
        // be deleted.
        if (fileToDelete.equals(baseFile)) {
            // we do not want to delete the folder where we begin
            fileToDelete = null;
        }
        if (fileToDelete != null && fileToDelete.delete()) {
            result = true;
        }

        return result;
    }

    /**
     * Deletes a file using the default method.
     */
    boolean legacyDelete(File file) {
        return file.delete();
    }

    /**
     * Performs the actual delete operation in the background.
     * @return true if the uri is an appropriate root for the file and the delete was started, false otherwise.
     */
    boolean deleteFile(final Uri uri) {
        boolean isAppropriateRootUri = isAppropriateRootUri(uri);
        if (isAppropriateRootUri) {
            final Callable<Boolean> routine = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return deleteFromUri(uri);
                }
            };

            mExecutorService.submit(routine).setListener(new IFutureListener<Boolean>() {

                @Override
                public void onResult(Boolean result, final int status) {
                    // Status 0 together with a true result counts as success. Callback methods run
                    // on the main thread.
                    if (status == 0 && result) {
                        mCallback.onDeleteSuccess();
                    } else {
                        mCallback.onDeleteFail();
                    }
                }
            }, Looper.getMainLooper());
        }
        return isAppropriateRootUri;
    }

    private void takeUriPermission(Uri uri, int flags) {
        // Only read and write grants can be persisted, so the other intent flags are masked off.
        int takeFlags = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mContext.getContentResolver().takePersistableUriPermission(uri, takeFlags);
    }
}

/*
 * Keeps scan output in two temporary files under a "scan" directory of the app cache, each built
 * up as a JSON array, one per request type. initScanning must run first: it fixes the cache root
 * and empties the directory. On an instance, writeScanToCache lazily creates both files and
 * appends objects, and closeScanCacheFile ends one array; if either file has disappeared, the
 * instance drops both and reports false, and the next write starts fresh files.
 */
package com.lantavia.scanner.server;

import android.content.Context;

import com.bd.android.shared.BDUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

class CacheDir {

    static final int FIRST_REQUEST = 1;
    static final int SECOND_REQUEST = 2;
    /**
     * True until the first object is written to the matching file, deciding whether "[" or ","
     * precedes it.
     */
    private boolean mFirstRunRequest1 = true, mFirstRunRequest2 = true;
    private static File mCacheDir;
    private static final String mScanDirectory = "scan";
    private static File mFileScanDirectory;
    private File mFileRequest1 = null, mFileRequest2 = null;
    private BufferedWriter mBufferRequest1 = null, mBufferRequest2 = null;
    private static final String TAG = CacheDir.class.getSimpleName();


    public File getFileRequest1() {
        return mFileRequest1;
    }

    public File getFileRequest2() {
        return mFileRequest2;
    }


    static synchronized void initScanning(Context context) {
        // Only the first context's cache directory is kept; later calls reuse it.
        if(mCacheDir == null)
            mCacheDir = context.getCacheDir();
        initScanDirectory();
        deleteAllScanFiles();
    }

    private static void initScanDirectory() {
        String canonicalPath;
        try {
            // Falls back to the absolute path if resolving links fails.
            canonicalPath = mCacheDir.getCanonicalPath();
        } catch (IOException ignored) {
            canonicalPath = mCacheDir.getAbsolutePath();
        }

        // java.io.File collapses the doubled separator, giving the cache path plus /scan; mkdirs
        // does nothing if it already exists.
        mFileScanDirectory = new File(canonicalPath + "//" + mScanDirectory);
        mFileScanDirectory.mkdirs();
    }

    private boolean createScanFiles() {
        try {
            initScanDirectory();

            deleteScanFiles();
            // A null suffix makes createTempFile use ".tmp"; names start with "scan" and are
            // unique within the directory.
            mFileRequest1 = File.createTempFile(mScanDirectory, null, mFileScanDirectory);
            mFileRequest2 = File.createTempFile(mScanDirectory, null, mFileScanDirectory);

            // Writers open in append mode; each file is new and empty at this point.
            mBufferRequest1 = new BufferedWriter(new FileWriter(mFileRequest1, true));
            mBufferRequest2 = new BufferedWriter(new FileWriter(mFileRequest2, true));

            mFirstRunRequest1 = true;
            mFirstRunRequest2 = true;


        } catch (IOException e) {

            return false;
        }
        return true;
    }


    private static synchronized void deleteAllScanFiles() {

        // the scan files live in the scan directory inside the app cache dir
        if(mCacheDir == null)
            return;

        // listFiles returns null if the directory is missing or unreadable, which the next check
        // handles.
        File[] files = mFileScanDirectory.listFiles();

        if(files == null)
            return;

        for (File file : files) {
            if (file != null) {
                file.delete();
            }
        }

    }

    private static void closeQuietly(BufferedWriter writer) {
        if (writer == null)
            return;
        try {
            writer.close();
        } catch (IOException ignored) {
        }
    }

    private void setNullValues() {
        closeQuietly(mBufferRequest1);
        closeQuietly(mBufferRequest2);
        mBufferRequest1 = mBufferRequest2 = null;
        mFileRequest1 = mFileRequest2 = null;
    }

    /**
     * Example: writing A then B as FIRST_REQUEST and closing that type leaves [A,B] in the first
     * file; an unknown requestType is only logged and still returns true.
     */
    synchronized boolean writeScanToCache(int requestType, JSONObject parcel) {

        //create the cache files if one of the buffers isn't open yet
        if (mBufferRequest1 == null || mBufferRequest2 == null) {
            // Both files and writers are created together, so writing one type also creates the
            // other's empty file.
            if (!createScanFiles())
                return false;
        }
        if (!mFileRequest1.exists() || !mFileRequest2.exists()) {
            // A deleted file resets all state, so the next call recreates both files and starts
            // both arrays over.
            setNullValues();
            return false;
        }
        //check request type
        String thisJson = parcel.toString();

        try {
            switch (requestType) {
                case FIRST_REQUEST:
                    if (!mFirstRunRequest1) {
                        mBufferRequest1.write("," + thisJson);
                    } else {
                        mBufferRequest1.write("[" + thisJson);
                        mFirstRunRequest1 = false;
                    }
                    break;
                case SECOND_REQUEST:
                    if (!mFirstRunRequest2) {
                        mBufferRequest2.write(("," + thisJson));
                    } else {
                        mBufferRequest2.write(("[" + thisJson));
                        mFirstRunRequest2 = false;
                    }
                    break;
                default:
                    BDUtils.logDebugError(TAG, "unknown request type, check the code.");
                    break;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Closes only the writer for the given type; writing or closing that type again afterwards
     * fails on the closed writer and returns false until deleteScanFiles resets the pair. A type
     * with no writes gets just "]".
     */
    synchronized boolean closeScanCacheFile(int requestType) {
        //one of the buffers is null
        if (mBufferRequest1 == null || mBufferRequest2 == null) {
            return false;
        }
        //check that files were not deleted in the meanwhile
        if (!mFileRequest1.exists() || !mFileRequest2.exists()) {
            setNullValues();
            return false;
        }
        try {
            switch (requestType) {
                case FIRST_REQUEST:
                    mBufferRequest1.write("]");
                    mBufferRequest1.close();
                    break;
                case SECOND_REQUEST:
                    mBufferRequest2.write("]");
                    mBufferRequest2.close();
                    break;
                default:
                    BDUtils.logDebugError(TAG, "Oops... this option doesn't exist. Check the code.");
                    break;
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    void deleteScanFiles() {
        if (mFileRequest1 != null) {
            BDUtils.logDebugError("CacheDir", "LOG_GEO: AM STERS: " + mFileRequest1.getName());
            mFileRequest1.delete();
        }
        if (mFileRequest2 != null) {
            BDUtils.logDebugError("CacheDir", "LOG_GEO: AM STERS: " + mFileRequest2.getName());
            mFileRequest2.delete();
        }
        // Writers are closed and dropped.
        setNullValues();
    }
}

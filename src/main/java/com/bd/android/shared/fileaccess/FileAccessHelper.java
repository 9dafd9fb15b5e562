package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.os.Build;

public class FileAccessHelper {


    /**
     * This is the request code that should be used to handle the result from
     * system's document picker in case of Storage Access Framework.
     */
    public static final int SAF_REQUEST_CODE = 101;
    /**
     * Both codes must differ, so the app can tell which kind of access request a result belongs
     * to.
     */
    static final int SV_REQUEST_CODE = 102;

    /**
     * Up to Android M the document tree picker is used. Newer versions ask for storage volume
     * access.
     */
    public static FileAccess getFileAccess(Context context) {

        FileAccess result;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            result = new SafFileAccess(context);
        else
            result = new SdaFileAccess(context);

        return result;
    }
}

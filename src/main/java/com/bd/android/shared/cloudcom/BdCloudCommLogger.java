/*
 * Writes a log line to logcat and appends it to a file in the app's private files directory, but
 * only when debug or verbose logging is on. The file is written only when the settings hold a
 * context. Each entry holds a formatted timestamp, the raw milliseconds, a level letter, the tag,
 * the message and a separator line. Failures to create the folder or write the file are logged or
 * swallowed rather than thrown, except for non-IO throwables, which are rethrown after the stream
 * is closed.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;

import com.bd.android.shared.BDUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeUtils;

public class BdCloudCommLogger {
    private static final String BDCLOUDCOMMLOGSFILENAME = "BdCloudCommLogs.txt";
    private static final String CLOUDCOMM_LOG_FOLDER = "CloudCommLog";
    private static final String TAG = BdCloudCommLogger.class.getSimpleName();
    /**
     * Indexed by priority modulo 8, so logcat priorities 2 to 7 map to V, D, I, W, E, A. Example:
     * 6 gives E, while 9 gives 9 % 8 = 1, which is an empty letter.
     */
    private static final String[] levels = {"", "", "V", "D", "I", "W", "E", "A"};
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is used only while holding its lock.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    static void logToFileInPrivateZone(int priority, String tag, String message) {
        Context ctx;
        if (BDUtils.DEBUG || BDUtils.isVerboseLoggingEnabled()) {
            BDUtils.logToLogcat(priority, tag, message);
            // With no context the line goes to logcat only.
            if ((ctx = BdCloudCommSettings.getInstance().getContext()) != null) {
                File dir = new File(ctx.getFilesDir().getPath() + File.separator + CLOUDCOMM_LOG_FOLDER);
                // Proceeds when the folder is missing or is a directory; an existing plain file of
                // that name takes the else branch.
                if (!dir.exists() || dir.isDirectory()) {
                    // A mkdirs failure is only logged; the later FileOutputStream then fails with
                    // an IOException, which is caught.
                    if (!dir.exists() && !dir.mkdirs()) {
                        BDUtils.logToLogcat(6, TAG, "logToFileInPrivateZone: could not create dirs");
                    }
                    // Readable and listable by this app alone, as the log holds server messages.
                    if (dir.setReadable(true, true)) {
                        BDUtils.logToLogcat(3, TAG, "logToFileInPrivateZone: made cloudcomm log dir readable");
                    }
                    if (dir.setExecutable(true, true)) {
                        BDUtils.logToLogcat(3, TAG, "logToFileInPrivateZone: made log dir listable");
                    }
                    File file = new File(dir.getPath() + File.separator + BDCLOUDCOMMLOGSFILENAME);
                    // Permissions are tightened only on a file that already exists; a file first
                    // created below is not adjusted on this call.
                    if (file.exists() && file.setReadable(true, true)) {
                        BDUtils.logToLogcat(3, TAG, "logToFileInPrivateZone: made log file readable");
                    }
                    FileOutputStream fos = null;
                    // One timestamp feeds both the formatted date and the raw milliseconds, so the
                    // two always agree.
                    long ms = DateTimeUtils.currentTimeMillis();
                    String dateStr;
                    synchronized (sdf) {
                        dateStr = sdf.format(new Date(ms));
                    }
                    // Produces a header such as MM-dd HH:mm:ss.SSS(ms): D/tag, then a newline,
                    // with the message appended after it.
                    String logToWrite = (dateStr + "(" + ms + "): ") + levels[priority % levels.length] + "/" + tag + "\n";
                    try {
                        try {
                            String logToWrite2 = logToWrite + message;
                            // Append mode keeps earlier entries in the file.
                            fos = new FileOutputStream(file, true);
                            fos.write(logToWrite2.getBytes());
                            fos.write("\n\n".getBytes());
                            fos.write("*******************************************************".getBytes());
                            fos.write("\n\n".getBytes());
                            // The success path closes the stream and returns; a failed close is
                            // ignored.
                            if (fos != null) {
                                try {
                                    fos.close();
                                    return;
                                } catch (IOException e) {
                                    return;
                                }
                            }
                        } catch (IOException e2) {
                            if (fos != null) {
                                try {
                                    fos.close();
                                    return;
                                } catch (IOException e3) {
                                    return;
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Any other throwable closes the stream, then propagates to the caller.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e4) {
                            }
                        }
                        throw th;
                    }
                } else {
                    BDUtils.logToLogcat(6, TAG, "logToFileInPrivateZone: logging dir is not a dir");
                }
            }
        }
    }
}

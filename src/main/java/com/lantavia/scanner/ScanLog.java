/*
 * Appends text lines to a rotating set of log files in the app's private scanlog folder, away from
 * the caller's thread. write() only enqueues the line on an unbounded queue. A writer thread, one
 * per instance, takes each line, checks free space, writes it as UTF-8 plus a newline and flushes.
 * When the current file passes the size limit, the files shift up one slot (events.0 to events.1
 * and so on), the oldest is dropped and a fresh events.0.txt is opened. init() must run before
 * write(), and the loop ends once it takes the STOP line.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTimeUtils;

public class ScanLog {

    /**
     * Age limit in milliseconds: 2,592,000,000 ms is 30 days. Files older than this are deleted at
     * start and during rotation instead of being kept.
     */
    private static final long MAX_FILE_AGE = 2592000000L;

    /**
     * Number of rotation slots, events.0.txt through events.9.txt. Slot 0 is the only one written
     * to.
     */
    private static final int MAX_FILE_COUNT = 10;

    /**
     * 1,048,576 bytes (1 MiB). Once the measured length of slot 0 passes this, the files rotate.
     */
    private static final long MAX_FILE_SIZE = 1048576L;

    /**
     * 268,435,456 bytes (256 MiB) of free space are required before a line is written; below that,
     * lines are dropped.
     */
    private static final long MIN_BYTES_AVAILABLE = 268435456L;

    private static final String TAG = "ScanLog";

    private static final boolean DEBUG = BDUtils.DEBUG;

    private final int fileCount = MAX_FILE_COUNT;

    private final long maxSize = MAX_FILE_SIZE;

    private final long minFreeSpace = MIN_BYTES_AVAILABLE;

    private final long maxFileAge = MAX_FILE_AGE;

    public static final String SCANLOG_FOLDER = "scanlog";

    private Thread logWriterThread;

    private BlockingQueue<String> logItems;

    /**
     * Stream to files[0]. It is null when no file is open, and the loop then skips writing. It is
     * only touched from the writer thread.
     */
    private MeasureOutputStream outs;

    /**
     * Sentinel line. Once taken from the queue it is still written like any other line, then the
     * loop ends and the file is closed.
     */
    public static final String STOP_THREAD = "STOP";

    /**
     * Slot files built by initFilenames. They stay null if the logging directory can't be used.
     */
    private File[] files;

    private File baseLoggingDir;

    private static ScanLog ourInstance;

    /**
     * Each call replaces the singleton with a new instance, which has its own queue and starts its
     * own writer thread. A null context is ignored and leaves any earlier instance in place.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        ourInstance = new ScanLog(context.getApplicationContext());
    }

    /**
     * A write() before any init() with a non-null context fails here with a RuntimeException.
     */
    private static ScanLog getInstance() {
        if (ourInstance == null) {
            throw new RuntimeException("This class needs a context. Did you call init() in Application.onCreate()?");
        }
        return ourInstance;
    }

    public static void write(String str)
    {
        getInstance().writeToQueue(str);
    }

    /**
     * offer on an unbounded LinkedBlockingQueue does not block, so the caller pays only for the
     * enqueue.
     */
    private void writeToQueue(String str) {
        logItems.offer(str);
    }

    private ScanLog(Context context) {
        if (DEBUG) Log.d(TAG, "constructor");

        logItems = new LinkedBlockingQueue<>();

        baseLoggingDir = new File(context.getFilesDir().getPath() + File.separator + SCANLOG_FOLDER);
        if (DEBUG) Log.d(TAG, "logs will be created in "+ baseLoggingDir.getPath());

        // begin the main consumer - aka start the writer thread
        if (DEBUG) Log.d(TAG, "start the writer thread");
        // Started last, so the writer thread finds logItems and baseLoggingDir already set.
        tryCreateConsumerThread();
    }

    private void tryCreateConsumerThread() {
        if (DEBUG) Log.d(TAG, "tryCreateConsumerThread");
        // This check only matters on repeat calls; in the constructor the field is still null, so
        // a thread is always created.
        if (logWriterThread != null && logWriterThread.isAlive()) {
            return;
        }

        if (DEBUG) Log.d(TAG, "actually creating the runnable");
        logWriterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeToFileLoop();
            }
        }, "scanLogWriter");
        logWriterThread.start();
    }

    /**
     * Returns false, leaving files null, when the path is a plain file or can't be created.
     * Otherwise it builds the ten slot File objects and deletes any existing slot last modified
     * more than maxFileAge ago. Read and execute permission is set for all users, and failure to
     * set it is ignored.
     */
    private boolean initFilenames()
    {
        if (baseLoggingDir.exists() && !baseLoggingDir.isDirectory()) {
            if (DEBUG) Log.d(TAG, "logging dir is not a dir");
            return false;
        }

        if (!baseLoggingDir.exists()) {
            if (!baseLoggingDir.mkdirs()) {
                if (DEBUG) Log.d(TAG, "couldn't create logging directory");
                return false;
            }
        }

        if(baseLoggingDir.setReadable(true, false)) {
            if (DEBUG) Log.d(TAG, "made logging dir readable");
        }

        if(baseLoggingDir.setExecutable(true, false)) {
            if (DEBUG) Log.d(TAG, "made logging dir listable");
        }

        final String baseFilePath = baseLoggingDir.getPath() + File.separator + "events";

        files = new File[fileCount];

        long currentTime = DateTimeUtils.currentTimeMillis();

        for (int i = 0, last = files.length; i < last; i++) {
            files[i] = new File(baseFilePath + "." + i + ".txt");
            File f = files[i];
            if (f.exists()) {
                if (f.setReadable(true, false)) {
                    if (DEBUG) Log.d(TAG, "made current file readable on init");
                }
                if (DEBUG) Log.d(TAG, "checking " + f.getPath() + " for logging");
                long age = currentTime - f.lastModified();
                if (age > maxFileAge) {
                    boolean deleted = f.delete();
                    if (DEBUG)
                        Log.d(TAG, "deleting " + f.getPath() +
                                ". Last modified " + age +
                                "ms ago (too old): " + ((deleted) ? "success" : "failure"));
                }
            } else {
                if (DEBUG) Log.d(TAG, "new file for logging: " + f.getPath() + " added for possible future use");
            }
        }

        return true;
    }

    /**
     * Order matters: the current stream is closed before its file is renamed into slot 1, and
     * after rotation slot 0 is gone, so initOutputStream starts it empty.
     */
    private void findNextOutputFile() {
        if (DEBUG) Log.d(TAG, "finding next output");

        closeFile();

        rotateFiles();

        initOutputStream();
    }

    private void closeFile() {
        if (outs != null) {
            try {
                if (DEBUG) Log.d(TAG, "closing");
                outs.close();
                if (DEBUG) Log.d(TAG, "closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
            outs = null;
        }

    }

    private void initOutputStream() {

        // Always opens slot 0; higher slots are only filled by renaming.
        final File file = files[0];

        if (DEBUG) Log.d(TAG, "initializing output stream to " + file.getPath());

        try {
            // the stream stays open; it is closed by closeFile()
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file, true));

            // Opening the FileOutputStream in append mode creates the file if it is missing, so
            // this picks up any existing bytes. Seeding MeasureOutputStream with that length makes
            // the size check cover the whole file, not just this session's writes.
            long currLength = (file.exists()) ? files[0].length() : 0;

            if (DEBUG) Log.d(TAG, "file length is " + currLength);

            if (file.setReadable(true, false)) {
                if (DEBUG) Log.d(TAG, "made current file readable on open");
            }

            // On any open failure outs stays null, and the loop then skips writing.
            outs = new MeasureOutputStream(os, currLength);

        } catch (FileNotFoundException e) {
            if (DEBUG) Log.d(TAG, "can't init output, no file found");
        } catch (Exception e) {
        }
    }

    /**
     * Walks from the last slot down to 1. Slot i is deleted, then slot i-1 is moved into it if it
     * is younger than maxFileAge, or deleted otherwise. With ten slots, events.8 becomes events.9,
     * and so on down to events.0 becoming events.1, and the old events.9 is lost. A missing slot
     * reports lastModified 0, so it takes the delete branch. Returns false if any delete or rename
     * failed.
     */
    private boolean rotateFiles() {
        if (DEBUG) Log.d(TAG, "rotating files");
        long currTime;
        long lastModifiedDelta;
        boolean ret = true;
        for (int i = files.length - 1; i > 0; i--) {
            if (this.files[i].exists()) {
                if (DEBUG) Log.d(TAG, "deleting " + this.files[i].getPath() + " because it just got rotated out of existence");
                ret &= this.files[i].delete();
            }
            currTime = DateTimeUtils.currentTimeMillis();
            lastModifiedDelta = currTime - this.files[i-1].lastModified();
            if(lastModifiedDelta < maxFileAge) {
                ret &= this.files[i-1].renameTo(this.files[i]);
                if (DEBUG) Log.d(TAG, "file renamed to " + this.files[i].getPath() + ". Last modified " + lastModifiedDelta + "ms ago");
            } else {
                if (DEBUG) Log.d(TAG, "deleting " + this.files[i-1].getPath() + ". Last modified " + lastModifiedDelta + "ms ago (too old)");
                ret &= this.files[i - 1].delete();
            }
        }

        return ret;
    }

    /**
     * Pushes buffered bytes to the file after each line, so lines reach the disk without waiting
     * for close. Flush errors are swallowed.
     */
    private void flush() {
        if (outs != null) {
            try {
                if (!outs.isClosed())
                    outs.flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs on the writer thread: prepares the slots, opens or rotates slot 0 once, then blocks on
     * the queue until the STOP line arrives.
     */
    private void writeToFileLoop() {
        if (DEBUG) Log.d(TAG, "initializing files and stuff");

        boolean filesReady = initFilenames();

        if (DEBUG) Log.d(TAG, "append to older or init a new file?");

        if (!filesReady) {
            if (DEBUG) Log.d(TAG, "logging dir unusable, lines will be dropped");
        } else if (files[0] != null && files[0].exists() && files[0].length() > maxSize) {
            if (DEBUG) Log.d(TAG, "need a new file since the current one exceeds the maximum file length");
            findNextOutputFile();
        } else {
            if (DEBUG) Log.d(TAG, "no need to rotate logs, first file in list will do");
            initOutputStream();
        }

        String str = null;
        if (DEBUG) Log.d(TAG, "logging loop begins");
        do {
            try {
                // take() blocks until a line is queued. If it is interrupted, str keeps its
                // previous value, so the loop keeps waiting unless that value was STOP.
                str = logItems.take();

                if (DEBUG) Log.d(TAG, "consuming: " + str);

                long currentFreeSpace = getFreeSpace(baseLoggingDir);
                // getFreeSpace returns 0 when StatFs fails, which also drops the line. continue
                // still evaluates the while condition, so a STOP line ends the loop here too.
                if (currentFreeSpace < minFreeSpace) {
                    long freeSpaceInMB = currentFreeSpace / 1024L / 1024L;
                    if (DEBUG) Log.d(TAG, "not enough space available (" + freeSpaceInMB + "MB). ignoring the logs");
                    continue;
                }

                if (outs != null) {
                    outs.write(str.getBytes("UTF-8"));
                    outs.write("\n".getBytes());
                    flush();
                    // The size is checked after writing, so a file can end slightly over the
                    // limit. For example, at 1,048,570 bytes, a 10-character ASCII line plus its
                    // newline gives 1,048,581, which exceeds 1,048,576 and triggers rotation.
                    if (outs.getLength() > maxSize) {
                        if (DEBUG) Log.d(TAG, "over the top, search for a new one");
                        findNextOutputFile();
                    }
                } else {
                    if (DEBUG) Log.d(TAG, "not writing");
                }
            } catch (InterruptedException | IOException e) {
                if (DEBUG) Log.d(TAG, "interrupted");
                e.printStackTrace();
            }
        } while (str != null && !str.equals(STOP_THREAD));
        // Reached only after STOP is taken; releases slot 0.
        closeFile();
    }

    private static long getFreeSpace(File f) {
        long free = 0;
        try {
            StatFs stats = new StatFs(f.getPath());
            // getBlockSizeLong and getAvailableBlocksLong exist from API 18. Before that, the int
            // results are widened to long before multiplying, so the product cannot overflow an
            // int.
            free = (Build.VERSION.SDK_INT >= 18) ? stats.getBlockSizeLong() * stats.getAvailableBlocksLong() : ((long) stats.getBlockSize() * (long) stats.getAvailableBlocks());
        } catch (Exception e) {
        }
        return free;
    }

    /**
     * Counts the bytes passed to the wrapped stream, so the writer can check the file size without
     * asking the file system after every line. OutputStream routes write(byte[]) through
     * write(buffer, offset, count), so array writes are counted once.
     */
    static class MeasureOutputStream extends OutputStream {

        OutputStream wrapped;

        private boolean mClosed = false;

        long length;

        public MeasureOutputStream(OutputStream os) {
            this(os, 0);
        }

        /**
         * fileSize seeds the count with the bytes already in an appended file.
         */
        public MeasureOutputStream(OutputStream os, long fileSize) {
            wrapped = os;
            length = fileSize;
        }

        @Override
        public void write(int oneByte) throws IOException {
            wrapped.write(oneByte);
            length++;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            wrapped.write(buffer, offset, count);
            length += count;
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
            mClosed = true;
        }

        @Override
        public void flush() throws IOException {
            wrapped.flush();
        }

        public long getLength() {
            return length;
        }

        /**
         * Lets flush() skip a stream that has already been closed.
         */
        boolean isClosed() {
            return mClosed;
        }
    }
}

/*
 * Appends one-line, timestamped log entries to text files kept in a folder per calendar day, with
 * one file per log kind. Every write method follows the same path. It returns early based on two
 * storage-state flags captured at class load. It then builds the path from
 * commonGlobalVariables.getDirectoryPath plus today's yyyy-MM-dd folder, creates the folder and
 * file on first use, and appends a line naming the calling frame's file, method and source line.
 * Creating a missing file is also when the folder dated seven days earlier gets deleted.
 * write_general_log and write_update_log_details only write while the "key_debug_status"
 * preference is true.
 */
package com.syviNia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriteLogToFile {

   /**
    * Sentinel meaning "no message". The one-argument overloads pass it, and any method given a
    * message equal to "~" treats the call as coming through such a wrapper; where its frame index
    * depends on the message, it reports one frame further out.
    */
   public static final String EMPTY = "~";
   /**
    * Evaluated once when the class is loaded, so a later mount or unmount is not seen. Each write
    * method returns without writing while this is false.
    */
   public static Boolean check_sd_card_mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
   /**
    * True only when the storage state is MEDIA_MOUNTED_READ_ONLY, also captured once at class
    * load. Each write method returns when this is true, so writing goes ahead only in the plain
    * mounted state.
    */
   public static Boolean check_sd_card_writable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

   /**
    * Writes the sentinel message to the general log, so the line records only the position of
    * whoever called this overload. It is subject to the same debug-preference check as the
    * two-argument form.
    */
   public static void write_general_log(Context context)
   {
        String esc = EMPTY;
        write_general_log(esc,context);
    }

    /**
     * Writes to escan_general.txt only when context and message are non-null and the default
     * shared preferences hold "key_debug_status" as true; otherwise it returns without touching
     * storage.
     */
    public static void write_general_log(String message, Context context)
    {
        if(context != null && message != null){
            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing key and a stored false both skip logging, so debug logging stays off until
            // the preference has been set to true.
            if(prefs.contains("key_debug_status") && prefs.getBoolean("key_debug_status", false)){
                if (!check_sd_card_mounted || check_sd_card_writable){ return; }
                BufferedWriter write_buffer_obj;
                if(context != null && message != null){
                    try {
                        // The folder part comes from current_file_name() and is rebuilt on every
                        // call rather than cached, so a call made after midnight goes to the next
                        // day's folder.
                        File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                                "/eScan/eScan_log/" + current_file_name() + "/escan_general.txt");
                        // Only the first write of the day to this file reaches
                        // creat_folder_and_file, which makes the day folder and also removes the
                        // week-old folder; later calls skip both steps.
                        if (!the_file.exists()) {
                            creat_folder_and_file(the_file,context);
                        }
                        // Append mode keeps earlier entries of the day. A new writer is opened and
                        // closed for each entry, so no file handle is held between calls.
                        write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


                        //Stack_trace_element is for get file name,last coder line no,method name
                        StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
                        // Index 3 is the direct caller of this method, per the note below; the
                        // sentinel case moves one frame further out, past the one-argument
                        // wrapper.
                        int element_number = 3;
                        if(message.equals(EMPTY)){
                            element_number =4;
                        }

                        // The stack index picks the frame to report: on Android, index 0 is
                        // getStackTrace itself, 1 is getStackTrace's caller frame in
                        // VMStack/Thread, 2 is this method, 3 is whoever called it. With EMPTY the
                        // call came through a one-argument overload, so 4 skips that wrapper and
                        // names the real caller. The index is kept within the stack, so a shorter
                        // stack names its outermost frame.
                        StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
                        // Line layout: short weekday, short month, day of month and 12-hour time
                        // with AM/PM marker, then " >> ", the caller's source file, " > ", its
                        // method, ":", its line number, " --> " and the message. In the sentinel
                        // case the message written is "~" itself.
                        write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                                +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);

                        write_buffer_obj.newLine();
                        // Closing flushes the buffered line to the file; without it the entry
                        // could stay in memory and never be written.
                        write_buffer_obj.close();
                    } catch (IOException e) {
                        // I/O failures are printed to standard error and dropped, so callers never
                        // learn that a line was not written.
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Same write to escan_general.txt as write_general_log but without the debug-preference check.
     * It logs whenever storage is in the mounted state and context and message are non-null.
     */
    public static void write_general_default_log(String message, Context context, int log_level)
    {
            if (!check_sd_card_mounted || check_sd_card_writable){ return; }
            BufferedWriter write_buffer_obj;
            if(context != null && message != null){
                try {
                    File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                            "/eScan/eScan_log/" + current_file_name() + "/escan_general.txt");
                    if (!the_file.exists()) {
                        creat_folder_and_file(the_file,context);
                    }
                    write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


                    //Stack_trace_element is for get file name,last coder line no,method name
                    StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
                    int element_number = 3;
                    if(message.equals(EMPTY)){
                        element_number =4;
                    }

                    StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
                    write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                            +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);

                    write_buffer_obj.newLine();
                    write_buffer_obj.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

    }

    /**
     * Writes to its own escan_test_tool.txt in the same day folder. It uses the same storage and
     * null checks and the same line layout as the general log, with no preference check.
     */
    public static void write_test_tool_log(String message, Context context, int log_level)
    {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        if(context != null && message !=null){
            try {
                File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                        "/eScan/eScan_log/" + current_file_name() + "/escan_test_tool.txt");
                if (!the_file.exists()) {
                    creat_folder_and_file(the_file,context);
                }
                write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


                //Stack_trace_element is for get file name,last coder line no,method name
                StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
                int element_number = 3;
                if(message.equals(EMPTY)){
                     element_number =4;
                }

                StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
                write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                        +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);
                write_buffer_obj.newLine();
                write_buffer_obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes to escan_mdm.txt. Unlike the methods above it does not check context or message for
     * null, so both must be supplied.
     */
    public static void writeCommunicationLog(String message, Context context) {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        try {
            File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                    "/eScan/eScan_log/" + current_file_name() + "/escan_mdm.txt");
            if (!the_file.exists()) {
                creat_folder_and_file(the_file,context);
            }
            write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


            //Stack_trace_element is for get file name,last coder line no,method name
            StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
            int element_number = 3;
            if(message.equals(EMPTY)){
                element_number =4;
            }

            StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
            write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                    +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);

            write_buffer_obj.newLine();
            write_buffer_obj.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to escan_event_cache.txt. Like writeCommunicationLog it expects a non-null context
     * and message.
     */
    public static void writeEventLogCache(String message, Context context) {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        try {
            File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                    "/eScan/eScan_log/" + current_file_name() + "/escan_event_cache.txt");
            if (!the_file.exists()) {
                creat_folder_and_file(the_file,context);
            }
            write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


            //Stack_trace_element is for get file name,last coder line no,method name
            StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
            // Both branches give 4, so whatever the message, the frame reported is always one
            // further out than the index 3 that write_general_log uses for a direct call.
            int element_number = 4;
            if(message.equals(EMPTY)){
                element_number =4;
            }

            StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
            write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                    +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);

            write_buffer_obj.newLine();
            write_buffer_obj.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes to escan_server_connection.txt, with the same fixed frame index 4 as the event-cache
     * log. Context and message are expected to be non-null.
     */
    public static void writeServerConnection(String message, Context context) {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        try {
            File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                    "/eScan/eScan_log/" + current_file_name() + "/escan_server_connection.txt");
            if (!the_file.exists()) {
                creat_folder_and_file(the_file,context);
            }
            write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


            //Stack_trace_element is for get file name,last coder line no,method name
            StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
            // As in writeEventLogCache, the sentinel test leaves the index unchanged at 4.
            int element_number = 4;
            if(message.equals(EMPTY)){
                element_number =4;
            }

            StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
            write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                    +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);

            write_buffer_obj.newLine();
            write_buffer_obj.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes to escan_event.txt. It has the same shape as writeEventLogCache, including the fixed
     * frame index of 4.
     */
    public static void writeEventLog(String message, Context context) {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        try {
            File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                    "/eScan/eScan_log/" + current_file_name() + "/escan_event.txt");
            if (!the_file.exists()) {
                creat_folder_and_file(the_file,context);
            }
            write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


            //Stack_trace_element is for get file name,last coder line no,method name
            StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
            int element_number = 4;
            if(message.equals(EMPTY)){
                element_number =4;
            }

            StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
            write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                    +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);
            write_buffer_obj.newLine();
            write_buffer_obj.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the sentinel to write_general_log, so this overload writes to escan_general.txt, not
     * escan_infection.txt, and only while the debug preference is true.
     */
    public static void write_infection_log(Context context)
    {
        String esc = EMPTY;
        // Because the call passes through write_general_log, frame 3 is this overload and index 4
        // lands on the code that called it.
        write_general_log(esc,context);
    }

    /**
     * Writes to escan_infection.txt, checking context and message for null but not checking the
     * debug preference.
     */
    public static void write_infection_log(String message, Context context)
    {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        if(context != null && message != null){
            try {
                File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                        "/eScan/eScan_log/" + current_file_name() + "/escan_infection.txt");
                if (!the_file.exists()) {
                    creat_folder_and_file(the_file,context);
                }
                write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));



                //Stack_trace_element is for get file name,last coder line no,method name
                StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
                int element_number = 3;
                if(message.equals(EMPTY)){
                    element_number =4;
                }

                StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
                write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                        +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);
                write_buffer_obj.newLine();
                write_buffer_obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Like the other one-argument overloads, this calls write_general_log, so it writes to the
     * general file under the debug-preference gate.
     */
    public static void write_registration_log(Context context)
    {
        String esc = EMPTY;
        write_general_log(esc,context);
    }

    /**
     * Writes to escan_registration.txt. There is no null check, so context and message must be
     * non-null.
     */
    public static void write_registration_log(String message, Context context)
    {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        try {
            File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                    "/eScan/eScan_log/" + current_file_name() + "/escan_registration.txt");
            if (!the_file.exists()) {
                creat_folder_and_file(the_file,context);
            }
            write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


            //Stack_trace_element is for get file name,last coder line no,method name
            StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
            int element_number = 3;
            if(message.equals(EMPTY)){
                element_number =4;
            }

            StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
            write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                    +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);
            write_buffer_obj.newLine();
            write_buffer_obj.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
/**
 * Routes through write_general_log, so the entry goes to the general file, gated by the debug
 * preference and using the wrapper-case frame index.
 */
public static void write_scanning_log(Context context)
{
    String esc = EMPTY;
    write_general_log(esc,context);
}

    /**
     * Writes to escan_scanning.txt with no null or preference checks, so context and message must
     * be non-null.
     */
    public static void write_scanning_log(String message, Context context)
    {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        try {
            File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                    "/eScan/eScan_log/" + current_file_name() + "/escan_scanning.txt");
            if (!the_file.exists()) {
                creat_folder_and_file(the_file,context);
            }
            write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


            //Stack_trace_element is for get file name,last coder line no,method name
            StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
            int element_number = 3;
            if(message.equals(EMPTY)){
                element_number =4;
            }
            StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
            write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                    +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);
            write_buffer_obj.newLine();
            write_buffer_obj.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the sentinel to write_general_log, so the line goes to escan_general.txt instead of
     * the update file.
     */
    public static void write_update_log(Context context)
    {
        String esc = EMPTY;
        write_general_log(esc,context);
    }

    /**
     * Writes to escan_update.txt whenever storage is in the mounted state and both arguments are
     * non-null. write_update_log_details writes to the same file under the debug gate.
     */
    public static void write_update_log(String message, Context context)
    {
        if(context != null && message != null){
            if (!check_sd_card_mounted || check_sd_card_writable){ return; }
            BufferedWriter write_buffer_obj;
            try {
                File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                        "/eScan/eScan_log/" + current_file_name() + "/escan_update.txt");
                if (!the_file.exists()) {
                    creat_folder_and_file(the_file,context);
                }
                write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


                //Stack_trace_element is for get file name,last coder line no,method name
                StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
                int element_number = 3;
                if(message.equals(EMPTY)){
                    element_number =4;
                }
                StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
                write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                        +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);
                write_buffer_obj.newLine();
                write_buffer_obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends to the same escan_update.txt as write_update_log, but only while the debug
     * preference is true, so detail lines appear interleaved with ordinary update lines in one
     * file.
     */
    public static void write_update_log_details(String message, Context context, int log_level)
    {
        if(context != null && message != null){
            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // As in write_general_log, logging needs the key to be present and set to true.
            if(prefs.contains("key_debug_status") && prefs.getBoolean("key_debug_status", false)){
                if (!check_sd_card_mounted || check_sd_card_writable){ return; }
                BufferedWriter write_buffer_obj;
                try {
                    File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                            "/eScan/eScan_log/" + current_file_name() + "/escan_update.txt");
                    if (!the_file.exists()) {
                        creat_folder_and_file(the_file,context);
                    }
                    write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


                    //Stack_trace_element is for get file name,last coder line no,method name
                    StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
                    int element_number = 3;
                    if(message.equals(EMPTY)){
                        element_number =4;
                    }
                    StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
                    write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                            +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);
                    write_buffer_obj.newLine();
                    write_buffer_obj.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Gives the name of today's log folder: four-digit year, two-digit month and two-digit day
     * joined by hyphens. It uses the default time zone, so a new folder starts at local midnight.
     */
    public static String current_file_name() {
        // A new formatter is made on each call because SimpleDateFormat instances are not safe to
        // share between threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date());
    }

    /**
     * Returns the folder name for the date seven days before now, in the same yyyy-MM-dd form as
     * current_file_name(), so it matches the folder created a week earlier.
     */
    public static String folder_to_del() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        long del_week = new Date().getTime();
        // 7*24*60*60*1000 = 604,800,000 ms, one week. This fits in an int (max 2,147,483,647), so
        // the int product does not overflow before it is widened to long.
        del_week -= (7*24*60*60*1000);

        return df.format(new Date(del_week));
    }

    /**
     * Deletes a file, or a directory with everything under it, depth-first. Any Throwable is
     * swallowed, so a failure silently leaves the remaining entries in place.
     */
    public static void deletefile(File parent) {

        try {
            if(parent.isDirectory()){
                File[] childs = parent.listFiles();
                // Children are removed first because File.delete fails on a directory that still
                // has entries. If listFiles returns null, the loop throws and the catch below ends
                // the deletion.
                for(File child: childs){
                    deletefile(child);
                }
                // Runs after the loop, so by this point the directory is empty and can be removed.
                parent.delete();
            }else{
                parent.delete();
            }
        } catch (Throwable e1) {
        }


    }


    /**
     * Makes today's log folder and the given file, then removes the folder named by
     * folder_to_del(). Each part has its own try, so a failure to create the file still lets the
     * cleanup run.
     */
    public static void creat_folder_and_file(File creat_File,Context context)
    {
        try {
            //creat folder if not created
            File directory = new File(commonGlobalVariables.getDirectoryPath(context)+"/eScan/eScan_log/" + current_file_name());
            // mkdirs also creates any missing parent folders. createNewFile below needs the folder
            // to exist, and returns false without changes when the file is already there.
            if (!directory.exists()) {
                directory.mkdirs();
            }


            //creat file if not created
            creat_File.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }


        //delete the log folder from a week ago
        try {
            // Only the single folder named for the date exactly seven days back is removed; older
            // folders are not touched here.
            File del_folder = new File(commonGlobalVariables.getDirectoryPath(context) +"/eScan/eScan_log/" + folder_to_del());

            if(del_folder.exists()){
                // deletefile clears the folder's contents before removing the folder itself.
                deletefile(del_folder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to escan_vpn.txt, reporting frame index 3 for a direct call and 4 for the sentinel.
     * There is no null or preference check, so context and message must be non-null.
     */
    public static void writeVpnLog(String message, Context context) {
        if (!check_sd_card_mounted || check_sd_card_writable){ return; }
        BufferedWriter write_buffer_obj;
        try {
            File the_file = new File(commonGlobalVariables.getDirectoryPath(context) +
                    "/eScan/eScan_log/" + current_file_name() + "/escan_vpn.txt");
            if (!the_file.exists()) {
                creat_folder_and_file(the_file,context);
            }
            write_buffer_obj = new BufferedWriter(new FileWriter(the_file, true));


            //Stack_trace_element is for get file name,last coder line no,method name
            StackTraceElement[] temp_array = Thread.currentThread().getStackTrace();
            int element_number = 3;
            if(message.equals(EMPTY)){
                element_number =4;
            }

            StackTraceElement SE = temp_array[Math.min(element_number, temp_array.length - 1)];
            write_buffer_obj.append(DateFormat.format("E MMM dd h:mm:ssaa", System.currentTimeMillis()) + " >> "
                    +""+ SE.getFileName() + " > " + SE.getMethodName() + ":" + SE.getLineNumber() + " --> "+ message);

            write_buffer_obj.newLine();
            write_buffer_obj.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

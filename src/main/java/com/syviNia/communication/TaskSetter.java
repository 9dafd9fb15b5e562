/*
 * Turns a task string from outside into actions. decodeTasks splits it into task codes, each
 * optionally followed by an argument after a colon, and runs the matching method for each code in
 * order. The two scan codes start ScanService in the foreground, with extras that pick the scan
 * type and set the is_task_called_from_gcm flag. The secret-code task writes an encoded value into
 * default shared preferences through an editor created once in the constructor. The log task
 * deletes known log files, and codes with no matching case are ignored.
 */
package com.syviNia.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.syviNia.antivirus.ScanService;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;

import java.io.File;

public class TaskSetter {

    Context context;
    /**
     * Taken once from pref in the constructor and reused by changeSecretCode for every write.
     */
    SharedPreferences.Editor editor;
    SharedPreferences pref;

    /**
     * Numeric task codes that decodeTasks compares with the part of each task token before any
     * colon; each code maps to one method below.
     */
    public static final int FULL_SCAN = 5001;
    public static final int MEMORY_SCAN = 5002;
    public static final int UPDATE = 5003;
    public static final int BACKUP_CONTACTS = 5004;
    public static final int RESTORE_CONTACTS = 5005;
    public static final int BACKUP_SMS = 5006;
    public static final int RESTORE_SMS = 5007;
    public static final int CHANGE_SECRET_CODE = 5008;
    public static final int CLEAR_LOGS = 5009;

    public TaskSetter(Context context){
        this.context=context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
    }

    public void decodeTasks(String tasks){
        String[] task = new String[tasks.split("\\{").length];
        // Splits on the literal brace, so "5001{5008:abc" gives the tokens "5001" and "5008:abc",
        // handled in that order.
        task = tasks.split("\\{");

        for(int i = 0; i< task.length; i++){
            // Holds the code at index 0 and, when the token has a colon, its argument at index 1;
            // "5008:abc" splits into "5008" and "abc".
            String taskContent[] = new String[tasks.split("\\{").length];
            if(task[i].contains(":")){
                String[] message = new String[task[i].split("\\:").length];
                taskContent = task[i].split("\\:");
            }
            else {
                taskContent[0]=task[i];
            }
            // Integer.valueOf throws NumberFormatException for a code that is not a whole number,
            // such as the empty first token from "{5001", and that stops the loop for the
            // remaining tokens.
            switch (Integer.valueOf(taskContent[0])){
                case FULL_SCAN:
                    fullScan();
                    break;
                case MEMORY_SCAN:
                    memoryScan();
                    break;
                case UPDATE:
                    update();
                    break;
                case BACKUP_CONTACTS:
                    backupContact();
                    break;
                case RESTORE_CONTACTS:
                    restoreContact();
                    break;
                case BACKUP_SMS:
                    backupSMS();
                    break;
                case RESTORE_SMS:
                    restoreSMS();
                    break;
                case CHANGE_SECRET_CODE:
                    // Passes only the text between the first and second colon, so "5008:a:b" hands
                    // over "a".
                    changeSecretCode(taskContent[1]);
                    break;
                case CLEAR_LOGS:
                    clearLogs();
                    break;
                default:

                    break;
            }
        }
    }

    public void fullScan(){
        // Requests scan type 0 with command 0; ContextCompat uses startForegroundService on API 26
        // and later, so there the service has to call startForeground soon after it starts.
        Intent fullScanIntent = new Intent(context, ScanService.class);
        Bundle b = new Bundle();
        b.putInt("scan_type", 0);
        b.putInt("command", 0);
        b.putBoolean("is_task_called_from_gcm", true);
        fullScanIntent.putExtras(b);
        ContextCompat.startForegroundService(context, fullScanIntent);
    }

    public void memoryScan(){
        Intent quickScanIntent = new Intent(context, ScanService.class);
        Bundle b = new Bundle();
        // Same request as fullScan except for scan type 2.
        b.putInt("scan_type", 2);
        b.putInt("command", 0);
        b.putBoolean("is_task_called_from_gcm", true);
        quickScanIntent.putExtras(b);
        ContextCompat.startForegroundService(context, quickScanIntent);
    }

    public void update(){


    }

    public void backupContact(){



    }

    public void restoreContact(){


    }

    public void backupSMS(){


    }

    public void restoreSMS(){



    }

    public void changeSecretCode(String secretCode){

        // The secret code is stored only in encoded form, and commit writes it synchronously
        // before returning.
        editor.putString("cn_dsa", EscanEncoder.androidEncode(secretCode)).commit();

    }

    public void clearLogs(){
        // All four log files sit in the directory from getDirectoryPath; each one that exists is
        // deleted and missing ones are skipped.
        File fileGeneral = new File(commonGlobalVariables.getDirectoryPath(context), "escan_general.txt");
        File fileInfection = new File(commonGlobalVariables.getDirectoryPath(context), "escan_infection.txt");
        File fileScanning = new File(commonGlobalVariables.getDirectoryPath(context), "escan_scanning.txt");
        File fileUpdate = new File(commonGlobalVariables.getDirectoryPath(context), "escan_update.txt");

        if(fileGeneral.exists() || fileInfection.exists() || fileScanning.exists() || fileUpdate.exists()){
            if(fileGeneral.exists()) {
                fileGeneral.delete();
            }
            if(fileInfection.exists()) {
                fileInfection.delete();
            }
            if (fileScanning.exists()) {
                fileScanning.delete();
            }
            if (fileUpdate.exists()) {
                fileUpdate.delete();
            }
        }


    }



}

/*
 * Receives the scanner library's callbacks as an IResponseScan and turns them into notifications,
 * progress messages and follow-up screens for one scan at a time. ScanService creates it with
 * itself as context and calls startWithData before each scan. While the scan runs, progress
 * callbacks update the notification and send bundles to an optional Handler, and a timer sends the
 * elapsed time every second. On completion the timer stops and the results are sorted into clean,
 * threat and error entries. The flow then ends in showError, or in showThreats and showReport,
 * which ScanService also calls on an unbind carrying VIRUS_ACTION_DONE.
 */
package com.syviNia.antivirus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.communication.Events;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class ScanResult implements IResponseScan {
    /**
     * ResponseScanFinished puts this result code on a placeholder entry when the scanner returns
     * no results. showError then shows the no-scannable-found message with the scan type in the
     * title.
     */
    private static final int E_NO_SCANNABLE_FOUND = 12;

    private Timer timer;
    private TimerTask timerTask;
    private Handler handler;

    /**
     * This is true from startWithData until ResponseScanFinished. ScanService uses it to refuse a
     * second start, and ScanTimeActivity uses it to decide whether to stay open.
     */
    private boolean isScanRunning;

    /**
     * Progress notifications use this as their tap target. It is only built for non-installation
     * scans, so during an installation scan it is null or still holds the previous scan's intent.
     */
    private PendingIntent scanTimeIntent;

    private int deletedCount;
    private int threatCount;
    private int timerCount;
    /**
     * Holds the last phase seen in ResponseScanInProgress. The notification is rebuilt only when
     * the phase changes, so repeated callbacks in the same phase post nothing new.
     */
    private int previousAction;
    private int progress;

    private String scanPath;
    /**
     * Holds the current phase text, which goes out with every progress message and again from
     * setHandler. A screen that attaches mid-scan can therefore show the phase at once.
     */
    private String actionTypeString;
    private String packageAnalyzed;

    private int command;
    private int scanType;

    /**
     * Both contexts hold the service passed in. serviceContext is the one cast to Service to leave
     * the foreground or stop the service.
     */
    private Context appContext;
    private Context serviceContext;

    ScanResult(Context context) {
        command = 0;
        scanType = 0;
        isScanRunning = false;
        deletedCount = 0;
        threatCount = 0;
        timerCount = 0;
        previousAction=0;
        actionTypeString="";
        progress = 0;
        packageAnalyzed = "";
        serviceContext = context;
        appContext = serviceContext;
    }

    /**
     * Must run before the scanner starts, so that every counter, including the timer's seconds,
     * begins at zero for this scan. Installation scans send no start event. Schedule scans send
     * the schedule-start event and every other type sends the generic one.
     */
    void startWithData(int scanType, String scanPath, int command) {
        this.scanType = scanType;
        this.scanPath = scanPath;
        this.command = command;
        isScanRunning = true;
        deletedCount = 0;
        threatCount = 0;
        scannedCount = 0;
        timerCount = 0;
        progress = 0;

        Events events = new Events(appContext);
        if (scanType != ScanService.INSTALLATION_SCAN) {
            if (scanType == ScanService.SCHEDULE_SCAN) {
                events.eventScheduleScanStarted();
            } else {
                events.eventScanStarted();
            }
        }
        // Installation scans have no progress screen, so they get no tap intent.
        if (scanType != ScanService.INSTALLATION_SCAN) {
            Intent intent = new Intent(appContext, ScanTimeActivity.class);
            intent.putExtra(ScanService.SCAN_TYPE, scanType);
            scanTimeIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        startTimer();
    }

    /**
     * Replays the last stored package, progress and phase right away. A screen that binds mid-scan
     * is then current without waiting for the next scanner callback.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        this.sendMessage(packageAnalyzed, progress, actionTypeString);
    }

    /**
     * Each call starts a fresh Timer whose task runs on the timer's own thread. The task only
     * posts bundles; the Handler's thread applies them to views.
     */
    void startTimer() {
        if (timer != null)
            stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                timerCount++;
                if (handler != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(ScanService.SCAN_TIME, Utils.timeString(timerCount));
                    Message msg = Message.obtain();
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        };
        // With a delay of 0 and a period of 1000 ms, the first tick sets timerCount to 1 at once.
        // After 65 ticks the message carries Utils.timeString(65).
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Ending the timer freezes timerCount, and showReport later uses that value as the scan
     * duration.
     */
    void stopTimer() {
        try {
            timer.purge();
            timer.cancel();
            timer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void incrementDeletedCount() {
        deletedCount++;
    }

    /**
     * Posts a notification with a custom layout whose progress bar is hidden, and returns it. It
     * uses id 7, the same id ScanService gives startForeground, so each call replaces the
     * foreground notification instead of adding a new one.
     */
    Notification notifyScanStatus(String message, PendingIntent pendingIntent) {
        RemoteViews contentView = new RemoteViews(appContext.getPackageName(),
                R.layout.ics_custom_notification);
        contentView.setImageViewResource(R.id.ivContentLogo, R.drawable.logo_default);
        contentView.setTextViewText(R.id.tvMessage, message);
        contentView.setViewVisibility(R.id.llProgressBar, View.GONE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext,appContext.getString(R.string.escan_service_notification_channel));

        builder.setSmallIcon(R.drawable.logo_default);
        builder.setContentTitle(appContext.getString(R.string.scan));
        builder.setContentText(message);
        builder.setCustomContentView(contentView);
        builder.setWhen(System.currentTimeMillis());
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // Dismissing the notification stops the scan service
        Intent delIntent = new Intent();
        delIntent.setClass(appContext, ScanService.class);
        delIntent.setAction(appContext.getString(R.string.scan_stop_action));

        // Request code 100 with FLAG_CANCEL_CURRENT replaces any earlier delete intent.
        // ScanService.onStartCommand recognises the stop action and stops itself.
        builder.setDeleteIntent(PendingIntent.getService(appContext, 100, delIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        notificationManager.notify(7, notification);
        return notification;
    }

    /**
     * A result of 0 is clean, 1, 2, 4 and 8 are threats, and any other value is an error code. The
     * scan counts as aborted only when every entry is an error; for example, three results that
     * are all -102 go to showError. One clean or threat entry is enough for a completed scan. The
     * placeholder that ResponseScanFinished adds to an empty list counts as an error.
     */
    void analyzeResults(ArrayList<ResultInfo> results) {

        // This count includes error entries and the placeholder, and showReport reports it as the
        // number scanned.
        scannedCount = results.size();
        WriteLogToFile.write_scanning_log("Scan Type - " + scanType + ", Scan Path - " + (scanPath == null ? "null" : scanPath) + ", Scanned Count - " + scannedCount, appContext);

        Set<Integer> errorCodes = new HashSet<>();
        // Result codes that mark a detected threat
        Set<Integer> errorCodesBelow10 = new HashSet<>(Arrays.asList(1, 2, 4, 8));
        List<ResultInfo> listResultInfo = new ArrayList<>();
        int errorCount = 0;

        for (ResultInfo info : results) {
            if (info.result == 0)
                ;//clean
            else if (errorCodesBelow10.contains(info.result)) {
                listResultInfo.add(info);
            } else {
                errorCodes.add(info.result);
                errorCount++;
            }
        }

        if (errorCount == results.size()) {
            showError(errorCodes);
        } else {
            Events events = new Events(appContext);
            if (scanType != ScanService.INSTALLATION_SCAN) {
                if (scanType == ScanService.SCHEDULE_SCAN) {
                    events.eventScheduleScanEnd();
                } else {
                    events.eventScanEnd();
                }
            }
            // The completed notification is posted before any threat screens open.
            notifyScanStatus(appContext.getString(R.string.scan_completed), null);
            try {
                showThreats(listResultInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one VirusActionActivity intent per threat, carrying the resolved path and the threat
     * name, and starts them as one stack. With no threats it goes straight to showReport. With
     * threats, the report waits until ScanService.onUnbind receives VIRUS_ACTION_DONE.
     */
    void showThreats(List<ResultInfo> listOfThreats) {
        threatCount = listOfThreats.size();
        if (threatCount == 0) {
            showReport();
        } else {
            String filePath;
            ArrayList<Intent> list = new ArrayList<>();
            for (ResultInfo threat : listOfThreats) {
                filePath = getFilePath(threat.sPackage);
                Intent i = new Intent(appContext, VirusActionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("filePath", filePath);
                bundle.putString("threatName", threat.sThreatName);
                i.putExtras(bundle);
                list.add(i);
            }
            playSound();
            try {
                Intent[] array = new Intent[listOfThreats.size()];
                list.toArray(array);
                // array[0] exists because this branch runs only with at least one threat. Only the
                // first intent needs NEW_TASK, since the launch comes from a service context and
                // the rest join its task.
                array[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContextCompat.startActivities(appContext, array);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An installation scan only gets a notification naming the app found at scanPath, and only
     * when nothing was found. Other scans open ReportActivity and use the same intent as the
     * completed notification's tap target. In both cases stopForeground(false) takes the service
     * out of the foreground but keeps the notification.
     */
    void showReport() {
        if (scanType == ScanService.INSTALLATION_SCAN) {
            if (threatCount == 0) {
                String appName = Utils.getAppName(appContext, scanPath);
                notifyScanStatus(appContext.getString(R.string.installed_application, appName), null);
            }
        } else {
            Intent intent = new Intent(appContext, ReportActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("totalScanned", scannedCount);
            bundle.putInt("totalDeleted", deletedCount);
            // Skipped threats are those not deleted through ScanService.incrementDeletedCount; for
            // example, 5 threats and 3 deletions give 2 skipped.
            bundle.putInt("totalSkipped", threatCount - deletedCount);
            bundle.putInt("totalInfected", threatCount);
            bundle.putString("timerCount", Utils.timeString(timerCount));
            bundle.putBoolean("isFinished", true);
            bundle.putInt("scan_type", scanType);

            intent.putExtras(bundle);
            // CLEAR_TASK together with NEW_TASK empties the task the report lands in, so the
            // report is its only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent
                    = PendingIntent.getActivity(appContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notifyScanStatus(appContext.getString(R.string.scan_completed), pendingIntent);
            appContext.startActivity(intent);
        }

        ((Service) serviceContext).stopForeground(false);
    }

    /**
     * Always sends the aborted event. A specific message is chosen only when exactly one distinct
     * error code occurred; mixed codes keep the generic text. Code -308 is the one case that shows
     * a toast and stops the service without a message screen.
     */
    void showError(Set<Integer> errorCodes) {
        Events events = new Events(appContext);
        events.eventScanAborted();

        String title = appContext.getString(R.string.scanning_error);
        String errorMessage = "Some Error Occurred";

        // The set collapses duplicates, so ten results that are all -101 still count as one code.
        if (errorCodes.size() == 1) {
            Integer code = errorCodes.iterator().next();

            if (code == -318)
                errorMessage = appContext.getString(R.string.scan_message_no_storage_permission);
            else if (code == -308) {
                Toast.makeText(appContext, R.string.scan_stopped, Toast.LENGTH_LONG).show();
                ((Service) serviceContext).stopSelf();
                return;
            } else if (code == E_NO_SCANNABLE_FOUND) {
                String type = appContext.getString(R.string.full_scan);
                // Scan types not matched here keep the full-scan name in the title.
                if (scanType == ScanService.FOLDER_SCAN)
                    type = appContext.getString(R.string.folder_scan);
                else if (scanType == ScanService.MEMORY_SCAN)
                    type = appContext.getString(R.string.memory_scan);
                title = appContext.getString(R.string.scanning_information)
                        + " - " + type;
                errorMessage = appContext.getString(R.string.scan_message_no_scannable_found);
            } else if (code == -102 || code == -101) {
                errorMessage = appContext.getString(R.string.scan_message_no_internet);
            }

        }
        // Comparing with the literal default detects that no specific message was chosen, so
        // changing the default text means changing this check too. Installation scans in that case
        // stop quietly. All other cases open MessageActivity and leave the error as the
        // notification.
        if (scanType == ScanService.INSTALLATION_SCAN && errorMessage.equals("Some Error Occurred")) {
            WriteLogToFile.write_general_log("INSTALLATION_SCAN and error_message is *Some Error Occurred* so stop scan service", appContext);

            Log.i("scan_installation", "From ScanResult : ****INSTALLATION_SCAN and Message is ****  Some error occure  showError( ) errorMessage : " + errorMessage);
            ((Service) serviceContext).stopSelf();
            ((Service) serviceContext).stopForeground(true);
        } else {
            Intent intent = new Intent(appContext, MessageActivity.class);
            intent.putExtra(MessageActivity.TITLE, title);
            intent.putExtra(MessageActivity.MESSAGE, errorMessage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            notifyScanStatus(errorMessage, null);
            ((Service) serviceContext).stopForeground(false);
        }

    }

    /**
     * A threat entry can carry a filesystem path or a package name. An existing file or directory
     * is returned unchanged. Anything else is looked up as an installed package and its
     * publicSourceDir is returned, and an unknown package gives an empty string.
     */
    private String getFilePath(String tPackage) {
        File file = new File(tPackage);
        if (file.exists() && (file.isDirectory() || file.isFile())) {
            return tPackage;
        } else {
            String sourceDir = "";
            try {
                sourceDir = appContext.getPackageManager().getApplicationInfo(tPackage, 0).publicSourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return sourceDir;
        }
    }

    int getThreatCount() {
        return threatCount;
    }

    boolean getScanRunning() {
        return isScanRunning;
    }

    /**
     * Set in analyzeResults, reported by showReport and reset by startWithData.
     */
    private int scannedCount;

    /**
     * Does nothing until a screen has attached a Handler. The bundle keys are the ones
     * ScanTimeActivity's handler reads.
     */
    void sendMessage(String packageAnalyzed, int progress, String actionType) {
        if (handler != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ScanService.PACKAGE_ANALYZED, packageAnalyzed);
            bundle.putInt(ScanService.SCAN_PROGRESS, progress);
            bundle.putString(ScanService.ACTION_TYPE, actionType);
            Message msg = Message.obtain();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Stays silent during a call, or when the "sound" preference is off; the preference defaults
     * to on. Media volume is set to twice the ring volume, so ring level 4 gives media level 8.
     * The player releases itself when playback ends.
     */
    private void playSound() {
        TelephonyManager telephonyManager = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
            return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (!pref.getBoolean("sound", true))
            return;

        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_RING) * 2, 0);
        MediaPlayer mp = MediaPlayer.create(appContext, R.raw.infected);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    /**
     * Action types 1, 2 and 3 map to the building-package, analyzing and asking-cloud texts, and
     * any other value keeps the previous phase text. The package and progress are stored for
     * setHandler to replay, then sent on.
     */
    @Override
    public void ResponseScanInProgress(int actionType, String packageName,
                                       int scanProgress) {
        switch (actionType) {
            case 1:
                if (actionType != previousAction) {
                    // The assignment inside the argument stores the phase text, so later messages
                    // and replays carry it.
                    notifyScanStatus(actionTypeString=appContext.getString(R.string.scan_message_building_package), scanTimeIntent);
                }
                break;
            case 2:
                if (actionType != previousAction) {
                    notifyScanStatus(actionTypeString=appContext.getString(R.string.scan_message_analyzing), scanTimeIntent);
                }
                break;
            case 3:
                if(actionType!=previousAction) {
                    notifyScanStatus(actionTypeString=appContext.getString(R.string.scan_message_asking_cloud),scanTimeIntent);
                }
                break;
            default:
                break;
        }
        previousAction = actionType;
        this.packageAnalyzed=packageName;
        this.progress=scanProgress;
        sendMessage(packageName, scanProgress, actionTypeString);

    }

    /**
     * Marks the scan finished and stops the timer first, which fixes the final elapsed time. An
     * empty list gets the placeholder entry so that analyzeResults reports it as an error. The
     * forced progress of 100 is the signal ScanTimeActivity uses to close itself.
     */
    @Override
    public void ResponseScanFinished(ArrayList<ResultInfo> results) {
        isScanRunning = false;
        stopTimer();

        if (results.size() == 0) {
            ResultInfo info = new ResultInfo();
            info.result = E_NO_SCANNABLE_FOUND;
            results.add(info);
        }
        progress = 100;
        sendMessage(packageAnalyzed, 100, actionTypeString);
        try {
            analyzeResults(results);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.bd.android.shared.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.bd.android.shared.BDUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task scheduler used to schedule periodic and one-off tasks.
 * <p>
 * Tasks are scheduled through the GCM network manager when Google Play Services are available;
 * otherwise the scheduler falls back to the AlarmManager.
 * <p>
 * {@link BDTaskService} gets instantiated when any of the tasks needs to be executed and broadcasts
 * the task action to the receivers of this package.
 * <p>
 * All the tasks are stored in SharedPreferences, mapped by their tags, to later handle task re-schedule in the
 * {@link BDTaskService#onInitializeTasks()} method.
 * For periodic tasks tag is formatted this way : `taskAction` + {@link #PERIODIC_SUFIX},
 * for one-off tasks tag is formatted this way : `taskAction` + {@link #ONE_OFF_SUFIX},
 * `taskAction` is the string that's getting broadcast when the task is run.
 */
public class BDTaskScheduler {

    /**
     * Tag suffixes that keep periodic and one-off entries for the same action apart in the
     * preferences. rescheduleTasks relies on them to tell the two kinds apart.
     */
    public final static String PERIODIC_SUFIX = ".periodic";
    public final static String ONE_OFF_SUFIX = ".one_off";
    /**
     * Length of the one-off execution window: end = start + 60 s.
     */
    public final static long ADDITIONAL_END_DELAY = TimeUnit.MINUTES.toSeconds(1);
    public final static long DEBUG_START_DELAY_SECONDS = 60;
    private static String ANALYTICS_CATEGORY = "task_scheduler";
    private static String ANALYTICS_ACTION = "reschedule_to_alarm";
    private static final int PERIODIC_ALARM_REQUEST_CODE = 0;
    private static final int ONE_OFF_ALARM_REQUEST_CODE = 1;

    /**
     * Lazy singleton. The first caller's Context is kept for the lifetime of the process.
     */
    private static BDTaskScheduler mInstance = null;

    private GcmNetworkManager mScheduler = null;
    private SharedPreferences mPrefs = null;
    private Context mContext = null;
    private GoogleApiAvailability mGApi = null;

    private BDTaskScheduler(Context context) {
        mScheduler = GcmNetworkManager.getInstance(context);
        mPrefs = context.getSharedPreferences("BDTaskScheduler.preferences", Context.MODE_PRIVATE);
        mContext = context;
        mGApi = GoogleApiAvailability.getInstance();
    }

    /**
     * Get an instance of this class through this method.
     *
     * @return the shared scheduler instance
     */
    public static synchronized BDTaskScheduler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BDTaskScheduler(context);
        }
        return (mInstance);
    }

    /**
     * Method for repeating tasks. If Google Play Services aren't available, this method falls back
     * to the AlarmManager scheduler with an inexact repeating alarm.
     * If a task with the same action is already scheduled and `updateCurrent` is false, nothing is changed.
     *
     * @param code            information that instance of BroadcastReceiver that', registered as a receiver of the supplied `taskAction`,
     *                        can use to execute different logic inside it's `onReceive(..)` method.
     * @param taskAction      string that'll get broadcast when the time is right to execute this task.
     * @param data            payload to go with any of the current tasks. Might be null
     * @param interval        how often do you want your task to be executed, in seconds.
     * @param flex            specify a time frame, in seconds, in which your task can be executed.
     * @param networkRequired true if task needs connection to the internet, false if task doesn't require network connection.
     * @param updateCurrent   set to true if you want to override the already scheduled task with the one you've just created.
     */
    public synchronized void schedulePeriodicTask(int code, String taskAction, String data, long interval, long flex,
                                                  boolean networkRequired, boolean updateCurrent) {
        // In debug builds the caller's interval and flex are replaced by 600 s and 480 s.
        long interv = interval;
        long fl = flex;
        if (BDUtils.DEBUG) {
            interv = TimeUnit.MINUTES.toSeconds(10);
            fl = TimeUnit.MINUTES.toSeconds(8);
        }
        // Any result other than SUCCESS falls back to AlarmManager, using only the action and
        // interval. Code, data, flex and network are lost on that path.
        int errResAlarm = periodicWithGcmNM(code, taskAction, data, interv, fl, networkRequired, updateCurrent);
        if (errResAlarm != ConnectionResult.SUCCESS) {
            periodicWithAM(taskAction, interv);
        }
    }


    private void periodicWithAM(String taskAction, long interval) {
        BDUtils.logDebugError("BD_TASK", "AlarmManager periodicWithAM(..) action = " + taskAction);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(taskAction).setPackage(mContext.getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier periodic PendingIntent for the same action. The
        // periodic and one-off alarms for one action use different request codes.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, PERIODIC_ALARM_REQUEST_CODE, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long intervalMillis = TimeUnit.SECONDS.toMillis(interval);
        try {
            // The first trigger comes one interval from now. For example, interval 600 s gives
            // 600000 ms both for the start offset and for the repeat.
            mgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + intervalMillis, intervalMillis, pi);
            // Removes the GCM entry and its stored data, so the task will not be re-added by
            // rescheduleTasks.
            cancelTask(taskAction + PERIODIC_SUFIX);
        } catch (SecurityException e) {
            BDUtils.logDebugError("BD_TASK", "SecurityException: " + Arrays.toString(e.getStackTrace()));
        }
    }

    private int periodicWithGcmNM(int code, String taskAction, String data, long interval, long flex,
                                  boolean networkRequired, boolean updateCurrent) {
        BDUtils.logDebugError("BD_TASK", "GcmNetworkManager schedulePeriodicTask(..) action = " + taskAction);
        String tag = taskAction + PERIODIC_SUFIX;
        // The presence of the stored preference entry counts as "already scheduled". If the task
        // was dropped elsewhere but the entry remains, it is silently skipped.
        if (hasScheduledTask(tag) && !updateCurrent) {
            return ConnectionResult.SUCCESS;
        }
        if (mGApi == null) {
            return ConnectionResult.API_UNAVAILABLE;
        }
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(BDTaskService.class)
                .setPeriod(interval)
                .setFlex(flex)
                .setTag(tag)
                .setPersisted(true)
                .setRequiredNetwork(networkRequired ? Task.NETWORK_STATE_CONNECTED : Task.NETWORK_STATE_ANY)
                .setRequiresCharging(false)
                .setUpdateCurrent(updateCurrent)
                .build();

        // Data is stored before the availability check. If Play Services fail, the entry remains
        // even though an alarm is used instead.
        mPrefs.edit().putString(tag, buildJsonData(code, taskAction, data, interval, flex, networkRequired)).apply();
        // A missing receiver is only logged. More than one receiver throws from checkReceiver.
        if (!checkReceiver(taskAction)) {
            BDUtils.logDebugError("BD_TASK", "GcmNetworkManager schedulePeriodicTask(..) NO RECEIVER for action = " + taskAction + " !!!");
        }
        int errResAlarm = mGApi.isGooglePlayServicesAvailable(mContext);
        if (errResAlarm == ConnectionResult.SUCCESS) {
            mScheduler.schedule(task);
            // Once GCM owns the task, any alarm for the same action is removed so the task does
            // not fire twice.
            cancelAlarm(taskAction);
        }
        return errResAlarm;
    }


    /**
     * Method for one-off tasks, it uses window between the start time and end time
     * to determine at which exactly time the task will be run.
     * <p>
     * Window end time gets automatically padded with one minute. In debug builds the supplied
     * `start` is replaced by {@link #DEBUG_START_DELAY_SECONDS}.
     * If Google Play Services aren't available, this method falls back to the AlarmManager scheduler.
     *
     * @param code            information that instance of BroadcastReceiver that', registered as a receiver of the supplied `taskAction`,
     *                        can use to execute different logic inside it's `onReceive(..)` method.
     * @param taskAction      string that'll get broadcast when the time is right to execute this task.
     * @param data            payload to go with any of the current tasks. Might be null
     * @param start           delay from now, in seconds, after which it becomes good time to run your task.
     * @param networkRequired true if task needs connection to the internet, false if task doesn't require network connection.
     * @param updateCurrent   set to true if you want to override the already scheduled task with the one you've just created.
     */
    public synchronized void scheduleOneOffTask(int code, String taskAction, String data, long start, boolean networkRequired,
                                    boolean updateCurrent) {
        // In debug builds the start is always 60 s, whatever the caller passes.
        long startT = start;
        if (BDUtils.DEBUG) {
            startT = DEBUG_START_DELAY_SECONDS;
        }
        int errResAlarm = oneOffWithGcmNM(code, taskAction, data, startT, networkRequired, updateCurrent);
        if (errResAlarm != ConnectionResult.SUCCESS) {
            oneOffWithAM(taskAction, startT);
        }
    }

    /**
     * Same as  {@link #scheduleOneOffTask(int, String, String, long, boolean, boolean)}
     */
    public synchronized void scheduleOneOffTask(int code, String taskAction, String data, long start,
                                                boolean networkRequired) {
        scheduleOneOffTask(code, taskAction, data, start, networkRequired, false);
    }


    private void oneOffWithAM(String taskAction, long start) {
        BDUtils.logDebugError("BD_TASK", "AlarmManager scheduleOneOffTask(..) action = " + taskAction);
        Intent i = new Intent(taskAction).setPackage(mContext.getPackageName());
        // FLAG_UPDATE_CURRENT reuses the one-off PendingIntent for this action, so
        // setting a new alarm replaces the previous one-off alarm.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, ONE_OFF_ALARM_REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Absolute trigger time. For example, start 300 s gives now + 300000 ms.
        long triggrTime = TimeUnit.SECONDS.toMillis(start) + System.currentTimeMillis();
        try {
            mgr.set(AlarmManager.RTC, triggrTime, pi);
            cancelTask(taskAction + ONE_OFF_SUFIX);
        } catch (SecurityException e) {
            BDUtils.logDebugError("BD_TASK", "SecurityException: " + Arrays.toString(e.getStackTrace()));
        }
    }

    private int oneOffWithGcmNM(int code, String taskAction, String data, long start, boolean networkRequired,
                                boolean updateCurrent) {
        BDUtils.logDebugError("BD_TASK", "GcmNetworkManager scheduleOneOffTask(..) action = " + taskAction);
        String tag = taskAction + ONE_OFF_SUFIX;
        if (hasScheduledTask(tag) && !updateCurrent) {
            return ConnectionResult.SUCCESS;
        }
        if (mGApi == null) {
            return ConnectionResult.API_UNAVAILABLE;
        }
        // For example, start 60 s gives a window of 60 s to 120 s.
        long end = start + ADDITIONAL_END_DELAY;
        OneoffTask task = new OneoffTask.Builder()
                .setService(BDTaskService.class)
                .setTag(tag)
                .setExecutionWindow(start, end)
                .setRequiredNetwork(networkRequired ? Task.NETWORK_STATE_CONNECTED : Task.NETWORK_STATE_ANY)
                .setRequiresCharging(false)
                .setPersisted(true)
                .setUpdateCurrent(updateCurrent)
                .build();

        // -1 marks "no flex", which makes buildJsonData store a null flex for one-off tasks.
        mPrefs.edit().putString(tag, buildJsonData(code, taskAction, data, start, -1, networkRequired)).apply();

        if (!checkReceiver(taskAction)) {
            BDUtils.logDebugError("BD_TASK", "GcmNetworkManager scheduleOneOffTask(..) NO RECEIVER!!");
        }
        int errResAlarm = mGApi.isGooglePlayServicesAvailable(mContext);
        if (errResAlarm == ConnectionResult.SUCCESS) {
            mScheduler.schedule(task);
            cancelAlarm(taskAction, ONE_OFF_ALARM_REQUEST_CODE);
        }
        return errResAlarm;
    }

    /**
     * Cancels all tasks scheduled for {@link BDTaskService} and clears the stored task data.
     */
    public void cancelAllTasks() {
        // Alarms set through the AlarmManager fallback are not cancelled here.
        mScheduler.cancelAllTasks(BDTaskService.class);
        mPrefs.edit().clear().apply();
    }

    /**
     * Cancels periodic task that has the same `task action` as the supplied `taskAction`
     *
     * @param taskAction action of the task which needs to be cancelled
     */
    public void cancelPeriodicTask(String taskAction) {
        cancelTask(taskAction + PERIODIC_SUFIX);
        cancelAlarm(taskAction);
    }

    /**
     * Cancels one-off task that has the same `task action` as the supplied `taskAction`
     *
     * @param taskAction action of the task which needs to be cancelled
     */
    public void cancelOneOffTask(String taskAction) {
        cancelTask(taskAction + ONE_OFF_SUFIX);
        cancelAlarm(taskAction, ONE_OFF_ALARM_REQUEST_CODE);
    }

    private boolean hasScheduledTask(String tag) {
        return mPrefs.contains(tag);
    }

    private void cancelTask(String tag) {
        BDUtils.logDebugError("BD_TASK", "cancelTask(..) tag = " + tag);
        // A tag absent from the preferences is not cancelled in GCM either.
        if (mPrefs.contains(tag)) {
            mScheduler.cancelTask(tag, BDTaskService.class);
            mPrefs.edit().remove(tag).apply();
            BDUtils.logDebugError("BD_TASK", "cancelTask(..) tag = " + tag + "is contained in prefs");
        }
    }

    private void cancelAlarm(String taskAction) {
        cancelAlarm(taskAction, PERIODIC_ALARM_REQUEST_CODE);
    }

    private void cancelAlarm(String taskAction, int requestCode) {
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(taskAction).setPackage(mContext.getPackageName());
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so cancelling never creates an
        // alarm target.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            mgr.cancel(pi);
        }
    }


    private String buildJsonData(int code, String action, String data,
                                 long start, long end, boolean reqNetwork) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code);
            o.put("data", data);
            o.put("action", action);
            // The "interval" key holds the interval for periodic tasks and the start delay for
            // one-off tasks.
            o.put("interval", start);
            o.put("flex", -1 == end ? null : end);
            o.put("network_required", reqNetwork);
        } catch (JSONException e) {
            return null;
        }
        return o.toString();
    }

    String optStringData(String key) {
        return mPrefs.getString(key, null);
    }

    private boolean checkReceiver(String taskAction) {
        Intent i = new Intent(taskAction);
        i.setPackage(mContext.getPackageName());
        PackageManager mPackageManager = mContext.getPackageManager();
        List<ResolveInfo> receivers = mPackageManager.queryBroadcastReceivers(i, 0);
        // Exactly one matching receiver in this package is expected. Zero returns false, and more
        // than one throws.
        if (receivers == null) {
            return false;
        }
        if (receivers.size() > 1) {
            throw new RuntimeExecutionException(new Throwable("Too many receivers listen after this action = \"" + taskAction + "\""));
        }
        return receivers.size() == 1;
    }

    void rescheduleTasks() {
        BDUtils.logDebugError("BD_TASK", "rescheduleTasks(..)");
        // Iterates over a snapshot of the entries. Rescheduling rewrites the entries while
        // iterating but does not add new keys.
        for (String key : mPrefs.getAll().keySet()) {
            String json = optStringData(key);
            if (json == null) {
                continue;
            }
            try {
                JSONObject o = new JSONObject(json);
                int code = o.optInt("code");
                String action = o.optString("action");
                if (action.isEmpty()) {
                    continue;
                }
                String data = !o.has("data") ? null : o.getString("data");
                long start = o.optLong("interval");
                boolean reqNetwork = o.optBoolean("network_required");
                if (key.endsWith(PERIODIC_SUFIX)) {
                    // Periodic entries missing any required field are skipped rather than guessed.
                    if (!o.has("network_required") || !o.has("interval") || !o.has("flex")) {
                        continue;
                    }
                    reschedulePeriodicTask(code, action, data, start, o.optLong("flex"), reqNetwork);
                } else if (key.endsWith(ONE_OFF_SUFIX)) {
                    // Missing one-off fields default to requiring network and a 15-minute (900 s)
                    // start.
                    if (!o.has("network_required")) {
                        reqNetwork = true;
                    }
                    if (!o.has("interval")) {
                        start = TimeUnit.MINUTES.toSeconds(15);
                    }
                    rescheduleOneOffTask(code, action, data, start, reqNetwork);
                }
            } catch (JSONException e) {
                BDUtils.logDebugError("BD_TASK", "rescheduleTasks(..) " + e.getMessage());
            }
        }
    }

    private void reschedulePeriodicTask(int code, String action, String data,
                                        long interval, long flex, boolean networkRequired) {
        // The stored entry is removed first so that the hasScheduledTask check does not block
        // rescheduling.
        cancelTask(action + PERIODIC_SUFIX);
        schedulePeriodicTask(code, action, data, interval, flex, networkRequired, false);
    }

    private void rescheduleOneOffTask(int code, String action, String data, long start, boolean networkRequired) {
        cancelTask(action + ONE_OFF_SUFIX);
        scheduleOneOffTask(code, action, data, start, networkRequired);
    }

    /**
     * One-off entries are dropped when run. Periodic entries stay so they can be rescheduled.
     */
    protected void removeFromPrefIfOneOff(String key) {
        if (key.endsWith(ONE_OFF_SUFIX)) {
            mPrefs.edit().remove(key).apply();
        }
    }
}

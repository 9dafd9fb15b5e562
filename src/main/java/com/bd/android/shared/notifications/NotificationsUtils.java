/*
 * Registers the app's notification channels with the system, and builds and posts notifications on
 * them. createChannels and createBasicChannels each collect their channels into a list and
 * register the whole list in one system call. The showNotification variants all start from
 * getBuilder, which applies the shared settings, and then post the result under the caller's
 * notificationId. getForegroundServicesNotification returns an unposted builder on the foreground
 * channel, whose id comes from the same string resource that the channel-creation methods
 * register. Any channelId passed in must be one of these registered ids.
 */
package com.bd.android.shared.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.R;

import java.util.ArrayList;
import java.util.List;

public final class NotificationsUtils {

    /**
     * Channel ids registered by createChannels and createBasicChannels. Callers pass these same
     * strings as channelId. Re-creating a channel with an existing id updates its name and
     * description but keeps the importance the user or system already set.
     */
    public final static class CHANNELS {

        public final static String APP_STATE_ID = "APP_STATE";
        public final static String HIGH_PRIORITY_ID = "HIGH_PRIORITY";
        public final static String SECURITY_ID = "SECURITY";
        public final static String PRIVACY_ID = "PRIVACY";
        public final static String FEATURE_ACTIVATION_ID = "FEATURE_ACTIVATION";
        public final static String OFFERS_ID = "OFFERS";
    }

    public static final String TAG = NotificationsUtils.class.getSimpleName();
    /**
     * Group name given only to the foreground-service notification. This class never posts a
     * summary for this group.
     */
    private static final String GROUP_FOREGROUND_TRICK = "GroupWithoutSummaryTrick";

    /**
     * Creates all notification channels.
     *
     * @param context The context of the caller.
     */
    @TargetApi(26)
    public static void createChannels(Context context) {

        // Channels are collected first so they are all registered in one
        // createNotificationChannels call at the end.
        List<NotificationChannel> channels = new ArrayList<>();
        // Only this channel uses IMPORTANCE_HIGH, so its notifications may make sound and pop up.
        // HIGH_PRIORITY below is one step lower, and every other channel here is IMPORTANCE_LOW.
        NotificationChannel appStateChannel = new NotificationChannel(CHANNELS.APP_STATE_ID, context.getString(R.string.notif_cat_app_state),
                NotificationManager.IMPORTANCE_HIGH);
        appStateChannel.setDescription(context.getString(R.string.notif_cat_app_state_desc));
        channels.add(appStateChannel);

        NotificationChannel HPChannel = new NotificationChannel(CHANNELS.HIGH_PRIORITY_ID, context.getString(R.string.notif_cat_high_priority),
                NotificationManager.IMPORTANCE_DEFAULT);
        HPChannel.setDescription(context.getString(R.string.notif_cat_high_priority_desc));
        channels.add(HPChannel);

        NotificationChannel securityChannel = new NotificationChannel(CHANNELS.SECURITY_ID, context.getString(R.string.notif_cat_security),
                NotificationManager.IMPORTANCE_LOW);
        securityChannel.setDescription(context.getString(R.string.notif_cat_security_desc));
        channels.add(securityChannel);
        NotificationChannel privacyChannel = new NotificationChannel(CHANNELS.PRIVACY_ID, context.getString(R.string.notif_cat_privacy),
                NotificationManager.IMPORTANCE_LOW);
        privacyChannel.setDescription(context.getString(R.string.notif_cat_privacy_desc));
        channels.add(privacyChannel);

        // FEATURE_ACTIVATION
        NotificationChannel slientAlert = new NotificationChannel(CHANNELS.FEATURE_ACTIVATION_ID, context.getString(R.string.notif_cat_feature_activation),
                NotificationManager.IMPORTANCE_LOW);
        slientAlert.enableLights(true);
        slientAlert.setLightColor(Color.RED);
        slientAlert.setDescription(context.getString(R.string.notif_cat_feature_activation_desc));
        channels.add(slientAlert);

        // OFFERS
        NotificationChannel offers = new NotificationChannel(CHANNELS.OFFERS_ID, context.getString(R.string.notif_cat_offers),
                NotificationManager.IMPORTANCE_LOW);
        offers.enableLights(true);
        offers.setLightColor(Color.RED);
        offers.setDescription(context.getString(R.string.notif_cat_offers_desc));
        channels.add(offers);

        // FOREGROUND
        NotificationChannel fS = new NotificationChannel(context.getString(R.string.FGND_SERVICES_ID),
                context.getString(R.string.notif_cat_foreground_services), NotificationManager.IMPORTANCE_LOW);
        // The description resource holds a "{app_name_long}" placeholder that is swapped for the
        // app name. If the placeholder is absent, replace leaves the text unchanged.
        fS.setDescription(context.getString(R.string.notif_cat_foreground_services_desc).replace("{app_name_long}",
                context.getString(R.string.app_name_long)));
        // Keeps the launcher icon badge from counting the foreground-service notification.
        fS.setShowBadge(false);
        channels.add(fS);

        // If the service lookup returns null, no channel is registered and no error is reported.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannels(channels);
        }

    }

    /**
     * Creates the basic notification channels.
     *
     * @param context The context of the caller.
     */
    @TargetApi(26)
    public static void createBasicChannels(Context context) {

        // Registers a subset of createChannels: APP_STATE, HIGH_PRIORITY, SECURITY and the
        // foreground channel, with the same settings. Channels made earlier by createChannels are
        // not deleted here.
        List<NotificationChannel> channels = new ArrayList<>();
        NotificationChannel appStateChannel = new NotificationChannel(CHANNELS.APP_STATE_ID, context.getString(R.string.notif_cat_app_state),
                NotificationManager.IMPORTANCE_HIGH);
        appStateChannel.setDescription(context.getString(R.string.notif_cat_app_state_desc));
        channels.add(appStateChannel);

        NotificationChannel HPChannel = new NotificationChannel(CHANNELS.HIGH_PRIORITY_ID, context.getString(R.string.notif_cat_high_priority),
                NotificationManager.IMPORTANCE_DEFAULT);
        HPChannel.setDescription(context.getString(R.string.notif_cat_high_priority_desc));
        channels.add(HPChannel);

        NotificationChannel securityChannel = new NotificationChannel(CHANNELS.SECURITY_ID, context.getString(R.string.notif_cat_security),
                NotificationManager.IMPORTANCE_LOW);
        securityChannel.setDescription(context.getString(R.string.notif_cat_security_desc));
        channels.add(securityChannel);

        // FOREGROUND
        NotificationChannel fS = new NotificationChannel(context.getString(R.string.FGND_SERVICES_ID),
                context.getString(R.string.notif_cat_foreground_services), NotificationManager.IMPORTANCE_LOW);
        fS.setDescription(context.getString(R.string.notif_cat_foreground_services_desc).replace("{app_name_long}",
                context.getString(R.string.app_name_long)));
        fS.setShowBadge(false);
        channels.add(fS);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannels(channels);
        }

    }

    /**
     * Common notification set up.
     * The call stack looks:
     * showNotification -->  getBuilder
     **/
    @TargetApi(26)
    private static NotificationCompat.Builder getBuilder(Context context, String channelId, String title, String contentText, @DrawableRes int smallIcon,
                                                         @ColorRes int notColor, boolean autoCancel, boolean isOngoing,
                                              boolean isPublic, PendingIntent intent, PendingIntent cancelIntent) {
        // The channelId must already be registered; from Android 8 the system does not show a
        // notification posted to an unknown channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // The same contentText goes into BigTextStyle, so the expanded view shows the full text
        // while the collapsed view shows one line.
        builder.setContentText(contentText)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setSmallIcon(smallIcon)
                .setAutoCancel(autoCancel)
                .setOngoing(isOngoing);
        // Color is applied only for a non-zero resource id and only when the IS_NOTIF_COLORIZED
        // resource flag is true. ContextCompat.getColor turns the resource id into an ARGB value.
        if (notColor != 0 && context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED)) {
            builder.setColor(ContextCompat.getColor(context, notColor));
        }
        if (intent != null) {
            builder.setContentIntent(intent);
        } else {
            // With no caller intent, an empty Intent with request code 0 is wrapped, so the
            // notification still has a content intent. FLAG_IMMUTABLE exists only from API 23, so
            // older versions get flags 0.
            Intent contentIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(pendingIntent);
        }
        if (cancelIntent != null) {
            builder.setDeleteIntent(cancelIntent);
        }
        // When isPublic is false, the builder keeps its default visibility.
        if (isPublic) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        return builder;
    }

    /**
     * Special set up for the NotificationBuilder
     * related to the  foreground service
     **/
    public static NotificationCompat.Builder getForegroundServicesNotification(Context context, @ColorRes int notColor) {
        // Returns the builder without posting it, so the caller decides how to build and show it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.FGND_SERVICES_ID));
        String message = context.getString(R.string.notification_fg_service_content);
        // getLaunchIntentForPackage may return null. The flags and the content intent are then
        // skipped.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (notificationIntent != null) {
            // CLEAR_TOP with SINGLE_TOP brings an existing launcher activity forward instead of
            // stacking a new copy on the task.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent (request code 0) take this
        // intent's extras. A null intent leaves the notification with no content intent.
        PendingIntent notificationPendingIntent = notificationIntent == null ? null : PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        // The title resource carries a "{company_name}" placeholder that is filled from the
        // company_name string.
        builder.setContentTitle(context.getString(R.string.notification_fg_service_title).replace("{company_name}", context.getString(R.string.company_name)))
                .setContentText(message)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.notification_app_logo)
                .setShowWhen(false)
                .setContentIntent(notificationPendingIntent);
        // The notification is placed in a group that has no summary, and the next line makes only
        // a summary alert.
        builder.setGroup(GROUP_FOREGROUND_TRICK);
        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY); //only a group summary alerts, so this one stays silent
        if (notColor != 0 && context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED)) {
            builder.setColor(ContextCompat.getColor(context, notColor));
        }
        return builder;
    }

    /**
     * Shows notification. Version without fullscreen setting.
     */
    public static void showNotification(Context context, String channelId, int notificationId, String title, String contentText, @DrawableRes int smallIcon,
                                        @ColorRes int notColor, boolean autoCancel, boolean isOngoing, boolean isPublic, PendingIntent contentIntent,
                                        PendingIntent deleteIntent) {
        // Posting again with the same notificationId replaces the earlier notification with that
        // id instead of adding a second one.
        NotificationCompat.Builder builder = getBuilder(context, channelId, title, contentText, smallIcon, notColor,autoCancel,
                isOngoing, isPublic, contentIntent, deleteIntent);
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Shows notification. Version with fullscreen setting.
     */
    public static void showNotification(Context context, String channelId, int notificationId,
                                        String title, String contentText, @DrawableRes int smallIcon,
                                        @ColorRes int notColor, boolean autoCancel, boolean isOngoing,
                                        boolean isPublic, PendingIntent contentIntent, PendingIntent deleteIntent,
                                        boolean fullScreen) {

        NotificationCompat.Builder builder = getBuilder(context, channelId, title, contentText, smallIcon, notColor, autoCancel,
                isOngoing, isPublic, contentIntent, deleteIntent);
        // When fullScreen is false, this overload behaves the same as the one without the flag.
        if (fullScreen) {
            // Priority only affects devices below Android 8. From Android 8 the channel's
            // importance governs how the notification alerts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            // The content intent also serves as the full-screen intent. The true argument marks it
            // as high priority.
            builder.setFullScreenIntent(contentIntent, true);
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Shows a notification with a progress bar.
     */
    public static void showProgressNotification(Context context, String channelId, int notificationId, String title, String contentText, String subText,
                                                int smallIcon, int notColor, boolean autoCancel, PendingIntent pendingIntent, int progressMax, int progressCurr,
                                                boolean progressIsIndeterminate) {
        // Progress notifications are never given public lock-screen visibility.
        final boolean isPublic = false;
        // The notification is ongoing only below Android 8, so from Android 8 the user can swipe
        // it away. No delete intent is set.
        final NotificationCompat.Builder builder = getBuilder(context, channelId, title, contentText, smallIcon,
                notColor, autoCancel, Build.VERSION.SDK_INT < Build.VERSION_CODES.O, isPublic,
                pendingIntent, null);
        // If progressIsIndeterminate is true, the bar animates and max and current are ignored.
        // Otherwise, for example, max 100 with current 40 fills 40 percent. max 0, current 0 and
        // false removes the bar.
        builder.setProgress(progressMax, progressCurr, progressIsIndeterminate); //indeterminate -> progressBar without values
        // subText is shown as the builder's content info.
        builder.setContentInfo(subText);
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Shows a notification with extra action buttons.
     */
    public static void showNotificationWithActionButtons(Context context, String channelId, int notificationId,
                                                         String title, String contentText,
                                                         @DrawableRes int smallIcon, @ColorRes int notColor,
                                                         boolean autoCancel, boolean isOngoing, PendingIntent pendingIntent,
                                                         NotificationCompat.Action[] actions, PendingIntent cancelIntent) {
        final boolean isPublic = false;
        final NotificationCompat.Builder builder = getBuilder(context, channelId, title, contentText, smallIcon,
                notColor, autoCancel, isOngoing, isPublic, pendingIntent, cancelIntent);
        // A null array adds no buttons. Otherwise each action is added in array order.
        if (actions != null) {
            for (NotificationCompat.Action i : actions) {
                builder.addAction(i);
            }
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}

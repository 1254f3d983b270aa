package com.bt.voiceapps.dolby.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.ACSActivity;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.util.Constants;

/**
 * Provides the notification to show when the user is in an on-going conference call in the
 * background.
 * <p></p>
 * When requested, the notification's drawer is given two additional action buttons,
 * namely <code>Mute</code> and <code>End</code>.
 */
public class InconferenceNotification extends Notification {

    /**
     * Posting and updating both use this ID, so a later notify replaces the shown notification
     * instead of adding another.
     */
    public static final int ID = 77503; // used to update the shown notification
    private static final String CHANNEL_1 = "notifcation_channel_01";

    /**
     * Build the notification
     *
     * @param context         the context to use for the notification.  This will be used to fetch the
     *                        layouts.
     * @param isMuted         indicates whether to show "mute" or "unmute" as an action on the
     *                        notification's action buttons.
     * @param showCallActions indicates whether the notification is built with the action buttons.
     * @return the Notification to show.
     */
    public static Notification build(Context context, boolean isMuted, boolean showCallActions) {

        PendingIntent intent;
        // Opens the app at the correct screen to keep the Conference running when the user
        // touches the notification, in order to restore the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = PendingIntent.getActivity(context, 0,
                    new Intent(context, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getActivity(context, 0,
                    new Intent(context, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // No channel is passed here. On O and later the channel is set further down.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_title))
                .setContentIntent(intent)
                .setContentText(context.getString(R.string.notification_subTitle))
                .setSmallIcon(R.drawable.ic_notif_call_active)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notif_app))
                .setOngoing(true);

        // Add the mute and end call action buttons
        if (showCallActions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PendingIntent muteIntent;
            PendingIntent hangupIntent;
            // All three PendingIntents use request code 0. Mute and hang-up target the same
            // activity, so only their different actions keep them distinct. Equal actions would
            // make the second call update the first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                muteIntent = PendingIntent.getActivity(context, 0, new Intent(context, ACSActivity.class)
                                .setAction(Constants.INTENT_ACTION_MUTEME)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                hangupIntent = PendingIntent.getActivity(context, 0, new Intent(context, ACSActivity.class)
                                .setAction(Constants.INTENT_ACTION_END_CONFERENCE)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                muteIntent = PendingIntent.getActivity(context, 0, new Intent(context, ACSActivity.class)
                                .setAction(Constants.INTENT_ACTION_MUTEME)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                hangupIntent = PendingIntent.getActivity(context, 0, new Intent(context, ACSActivity.class)
                                .setAction(Constants.INTENT_ACTION_END_CONFERENCE)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // End is added before mute, so it appears first. When isMuted is true, the mute button
            // shows the selected icon and the "unmute" label.
            builder.addAction(R.drawable.ic_notif_call_end,
                    context.getString(R.string.btn_end_call), hangupIntent)
                    .addAction(isMuted ? R.drawable.ic_notif_mic_selected : R.drawable.ic_notif_mic_default,
                            context.getString(isMuted ? R.string.btn_unmute : R.string.btn_mute), muteIntent)
                    // consider the notification important enough for heads-up (>= +LMP only)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Apply additional styles if the device supports it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources res = context.getResources();
            // a new notification channel must be provisioned
            String name = String.format(res.getString(R.string.notification_meetme_running), res.getString(R.string.app_title));
            int importance = NotificationManager.IMPORTANCE_LOW;
            // This runs on every build. Creating a channel that already exists keeps its
            // importance and only updates its name.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_1, name, importance);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setColor(res.getColor(R.color.brandPrimary, null));
            builder.setColorized(true);
            builder.setChannelId(CHANNEL_1);
        }

        return builder.build();
    }

    /**
     * Update the notification on-going
     *
     * @param context the context in which to update in.
     * @param isMuted update the drawer's mute action button accordingly.
     */
    public static void updateNotification(Context context, boolean isMuted) {
        // update the drawer action button to be in sync with what's currently happening in the Conference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This always rebuilds with the call actions, so an update adds the buttons even if
            // the first build had none. Below JELLY_BEAN nothing is posted.
            notificationManager.notify(InconferenceNotification.ID, InconferenceNotification.build(context, isMuted, true));
        }
    }
}

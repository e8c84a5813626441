/*
 * Builds and posts the app's notifications: a low-importance service notification that opens
 * MainActivity, and a high-importance incoming-call notification. The call notification opens
 * CallScreen full-screen with the forwarded extras and offers Decline, which goes to
 * NotificationBroadcastReceiver with the notification id, and View. Each call notification takes a
 * new id from a counter, and cancelCurrentCallNotification removes the latest one. Two static
 * helpers check for and request the full-screen intent permission on Android 14 and later.
 */
package org.pjsip.pjsua;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.gartevo.ProtegeMobile.MainActivity;
import com.gartevo.ProtegeMobile.R;

public class NotificationController {
    private final String CHANNEL_ID = "Call Notifications";
    private Context mContext;
    /**
     * Incremented before each call notification, so the first uses id 1; cancelling before any
     * call targets id 0.
     */
    private int currentCallNotificationId = 0;
    static final String DECLINE_ACTION = "DECLINE";
    static final String NOTIFICATION_ID_EXTRA = "NOTIFICATION_ID";
    static final String FORWARD_INTENT_EXTRA = "FORWARD_INTENT";
    static final String VIEW_ACTION = "VIEW";
    private static final String TAG = "NotificationController";

    NotificationController(Context context)
    {
        mContext = context;
    }

    /**
     * Before Android 14 the permission is granted with the app, so true is returned; it is also
     * true when the manager is unavailable.
     */
    static boolean canUseFullScreenIntent(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && notificationManager != null) {
            return notificationManager.canUseFullScreenIntent();
        }
        return true;
    }

    static void requestFullScreenPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // Opens the system page for this package's full-screen intent setting; NEW_TASK is
                // needed because the context may not be an Activity.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Error opening Security settings to secure device : ", e);
            }
        }
    }

    /**
     * Creating a channel whose id already exists does not add a second channel, so this can run on
     * every update.
     */
    Notification getServiceNotification(int stringId)
    {
        NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mainActIntent = new Intent(mContext, MainActivity.class);
        // Request code 0 with no update flag, so a matching PendingIntent that already exists is
        // reused as is.
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, mainActIntent, getPendingIntentFlags(0));

        String channelId = "Service notifications";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "creating channel=Service notifications");
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Service notifications", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId)
                                                                    .setContentTitle(mContext.getString(R.string.app_name))
                                                                    .setContentText(mContext.getString(stringId))
                                                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                                                    .setContentIntent(intent)
                                                                    .setSmallIcon(R.drawable.push);

        return builder.build();
    }

    void updateServiceNotification(int notificationId, int stringId)
    {
        Notification notification = getServiceNotification(stringId);
        NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the service notification's id replaces the earlier service notification.
        mNotificationManager.notify(notificationId, notification);
    }

    void createIncomingCallNotification(Bundle forwardBundle) {
        // The channel has no sound.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setSound(null, null);
        NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent intent = new Intent(mContext, CallScreen.class);
        intent.putExtras(forwardBundle);
        Log.d("PjsuaPlugin", "Call Screen Internal video uri: " + forwardBundle.getString("internalVideoUri") + " External video uri: " + forwardBundle.getString("externalVideoUri"));
        // Request code 0 with FLAG_UPDATE_CURRENT, so each new call replaces the extras of the
        // existing intent and the call screen opens with the latest bundle.
        PendingIntent callScreenIntent = PendingIntent.getActivity(
                mContext, 0, intent, getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        currentCallNotificationId += 1;
        Intent declineCallIntent = new Intent(mContext,  NotificationBroadcastReceiver.class);
        declineCallIntent.setAction(DECLINE_ACTION);
        declineCallIntent.putExtra(NOTIFICATION_ID_EXTRA, currentCallNotificationId);
        // Using the notification id as request code gives each call's decline intent its own
        // PendingIntent instead of overwriting the previous call's.
        PendingIntent declineIntent = PendingIntent.getBroadcast(mContext, currentCallNotificationId, declineCallIntent , getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        // The full-screen intent, the tap action and View all open the same call screen; the
        // notification is ongoing, so the user cannot swipe it away.
        Notification.Builder builder = new Notification.Builder(mContext, CHANNEL_ID)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.UIText_NATIVE_Sip_IncomingCall))
                .setContentIntent(callScreenIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setSmallIcon(R.drawable.push)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setOngoing(true)
                .setFullScreenIntent(callScreenIntent, true)
                .addAction(R.drawable.push, mContext.getString(R.string.UIText_NATIVE_Sip_Decline), declineIntent)
                .addAction(R.drawable.push, mContext.getString(R.string.UIText_NATIVE_Sip_View), callScreenIntent);
        notificationManager.notify(currentCallNotificationId, builder.build());
    }

    /**
     * Removes only the most recent call notification; earlier ones keep their ids.
     */
    void cancelCurrentCallNotification() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        notificationManagerCompat.cancel(currentCallNotificationId);
    }

    /**
     * FLAG_IMMUTABLE is always added, since recent Android versions require each PendingIntent to
     * declare its mutability.
     */
    private int getPendingIntentFlags(int flags) {
        return PendingIntent.FLAG_IMMUTABLE | flags;
    }
}

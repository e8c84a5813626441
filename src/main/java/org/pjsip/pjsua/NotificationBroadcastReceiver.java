/*
 * Handles the Decline action of the incoming-call notification: hangs up through the service's
 * controller, then removes the notification whose id the intent carries.
 */
package org.pjsip.pjsua;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NotificationBCReceiver", "Notification action received!");
        String action = intent.getAction();
        if(NotificationController.DECLINE_ACTION.equals(action)) {
            PjsuaService.getInstance().pjsuaController.hangupCall();
            // Defaults to -1 when the extra is absent; ids set by NotificationController start at
            // 1, so a real id is never -1.
            int id = intent.getIntExtra(NotificationController.NOTIFICATION_ID_EXTRA, -1);
            // Cancel notification if a notification id was given
            if (id != -1) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(id);
            }
        }
    }
}

/*
 * Shows a toast with the notification id followed by its "notification" text, then cancels that
 * notification. When the "notification_id" extra is missing, it uses id 4.
 */
package com.solralix.intellectual;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class download_file extends BroadcastReceiver {

    Context context;
    NotificationManager notificationManager;

    @SuppressWarnings("ALL")
    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", 4);
        String resultValue = intent.getStringExtra("notification");
        Toast.makeText(context, String.valueOf(notificationId)+resultValue, Toast.LENGTH_LONG).show();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

}

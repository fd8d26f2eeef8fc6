/*
 * Posts a notification that opens the launcher activity, but only for broadcasts whose data string
 * contains the package name. The intent is wrapped in a PendingIntent, the small icon is picked by
 * platform level, and the notification is shown under one fixed id.
 */
package com.teltario.collage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class CollageBroadcastReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 1;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getDataString().contains("com.teltario.collage")) {
            // ACTION_MAIN with CATEGORY_LAUNCHER makes a tap on the notification start the
            // activity the way the home-screen icon does.
            Intent it = new Intent(context.getApplicationContext(),
                    CollageMainActivity.class);
            it.setAction(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across broadcasts,
            // and FLAG_IMMUTABLE keeps the wrapped intent from being altered by the sender side.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context.getApplicationContext(), 1, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            int drawableIcon = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableIcon = com.teltario.collage.R.drawable.stat_notify_collage_new_25;
            } else {
                drawableIcon = com.teltario.collage.R.drawable.stat_notify_collage_new_20;
            }
            @SuppressWarnings("deprecation")
            Notification notification = new Notification.Builder(
                    context.getApplicationContext())
                    .setSmallIcon(drawableIcon)
                    .setContentTitle(
                            context.getString(context.getApplicationInfo().labelRes))
                    .setContentText(
                            context.getResources().getString(R.string.dummy_tips))
                    .setContentIntent(contentIntent).setAutoCancel(true)
                    .build();
            // With the id fixed at 1, each later broadcast replaces the earlier notification
            // instead of adding another.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}

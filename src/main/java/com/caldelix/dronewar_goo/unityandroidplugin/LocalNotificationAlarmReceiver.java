/*
 * Turns an alarm broadcast into a status-bar notification built from the "title" and "message"
 * extras that LocalNotificationWrapper packs into the intent. Layout, view ids and icon are looked
 * up by resource name at runtime and filled through RemoteViews, and tapping the notification
 * opens ApplicationActivity. The notification id is the message's hashCode, the same value the
 * wrapper uses as the alarm's request code.
 */
package com.caldelix.dronewar_goo.unityandroidplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = false;
    private final static String DEBUG_TAG = "LNAlarmReceiver";



    @Override
    public void onReceive(Context context, Intent intent) {
        
        try
        {                
            Bundle b = intent.getExtras();
            
            String title = b.getString("title");
            String message = b.getString("message");
            
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getIdentifier resolves names at runtime and yields 0 when a resource is absent.
            int customLayout = context.getResources().getIdentifier("notification", "layout", context.getPackageName());
            
            int titleLayoutId = context.getResources().getIdentifier("subject", "id", context.getPackageName());
            int messageLayoutId = context.getResources().getIdentifier("message", "id", context.getPackageName());
            int iconLayoutId = context.getResources().getIdentifier("icon_white", "drawable", context.getPackageName());        
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), customLayout);

            remoteViews.setTextViewText(titleLayoutId, title);
            remoteViews.setTextViewText(messageLayoutId, message);
            builder.setSmallIcon(iconLayoutId);

            Intent notificationIntent = new Intent(context, ApplicationActivity.class);        
            // NEW_TASK is needed because the activity is started from a receiver's context rather
            // than from an activity.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent resultPIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            
            Notification notification = null;

            // From API 11 the builder applies the custom view and auto-cancel; on older releases
            // both are set directly on the built Notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                builder.setAutoCancel(true);
                builder.setContent(remoteViews); 
                builder.setContentIntent(resultPIntent);
                notification = builder.build();

            } else {          

                builder.setContentIntent(resultPIntent);
                notification = builder.build();          

                notification.contentView = remoteViews;

                notification.flags = Notification.FLAG_AUTO_CANCEL;
            }

            // Reusing message.hashCode means a later notification with the same text replaces the
            // earlier one; a missing message throws here and is logged below.
            notificationManager.notify(message.hashCode(), notification);                        
        }
        
        catch (Exception e) {
            
            Log.e(DEBUG_TAG, e.toString());            
        }
    }
}

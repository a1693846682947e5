/*
 * Schedules and cancels local notifications for Unity through static methods that use AlarmManager
 * to fire LocalNotificationAlarmReceiver later. Each scheduled alarm is keyed by its message's
 * hashCode, which goes into an in-memory id list that is saved to a private file so that
 * cancelling can still find the alarms after the process restarts. Scheduling appends an id and
 * writes the list; cancel-all reads the list back, cancels each alarm, then writes an empty list.
 * Contexts come from UnityPlayer.currentActivity and ApplicationActivity.getInstance.
 */
package com.caldelix.dronewar_goo.unityandroidplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocalNotificationWrapper  { 
	
    private static final boolean DEBUG = false;
    private static final String DEBUG_TAG = "LNAlarmReceiver";    
    
    public static String ALARM_ACTION = "DW_ALARM_ACTION";
    public static String FILE_NAME = "notificationIds";
    
    private static LocalNotificationAlarmReceiver _receiver = null;
    /**
     * Request codes of scheduled alarms; it holds repeats when the same message is scheduled
     * twice, and it matches the contents of FILE_NAME after each write.
     */
    private static ArrayList<Integer> _sheduledNotificationsIds = new ArrayList<Integer>();
    
    public static void LocalNotificationWrapper_cancelAllLocalNotification() {                
        
        try {
            
            NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes notifications already shown; pending alarms are cancelled separately using
            // the stored ids.
            notificationManager.cancelAll();

            ReadScheduledNotificationIds();
            if (_sheduledNotificationsIds.size() > 0) {

                for (int i = 0; i < _sheduledNotificationsIds.size() ; i++ ) {

                    CancelNotification(_sheduledNotificationsIds.get(i));         
                }
            }

            // Emptied and saved, leaving a file that holds just a zero count.
            _sheduledNotificationsIds.clear();
            WriteScheduledNotificationIds();                        
        }
        
        catch (Exception e) {
            
        }
    }

    /**
     * Rebuilds a PendingIntent for the receiver with the same request code; extras take no part in
     * PendingIntent matching, so it matches the scheduled one and cancel removes that alarm.
     */
    private static void CancelNotification(int id) {

        Activity activity = UnityPlayer.currentActivity;
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(activity, LocalNotificationAlarmReceiver.class); 

        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, 0);                    
        am.cancel(pendingIntent);
    }
	
    public static void LocalNotificationWrapper_sheduleLocalNotification(int timeStartSec, String title, String appMessage) {         
        // Set the alarm to start at approximately timeStartSec after current time.        
        long when = System.currentTimeMillis() + timeStartSec * 1000L;
               
        try {
            
            Activity activity = UnityPlayer.currentActivity;
            
            Intent intent = new Intent(activity, LocalNotificationAlarmReceiver.class);
                  
            Bundle c = new Bundle();
            c.putString("title", title);
            c.putString("message", appMessage);
            intent.putExtras(c);            
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // The request code is the message hash, so an equal message reuses the same
            // PendingIntent and alarm, with the new extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, appMessage.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);            
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device; a negative timeStartSec gives
            // a time in the past, which fires at once.
            am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);   
            
            // The whole body shares one try, so any exception above, such as a null message, also
            // skips recording the id.
            _sheduledNotificationsIds.add(appMessage.hashCode());
            WriteScheduledNotificationIds();                                    
        }
        catch (Exception e) {
            
            
        }
    }
    
    
    private static void WriteScheduledNotificationIds () {
        
        Context context = ApplicationActivity.getInstance().getApplicationContext();
        
        try {
            
            // The layout is a big-endian int count followed by that many ints, e.g. ids 17 and -5
            // give 12 bytes holding 2, 17, -5; MODE_PRIVATE overwrites the previous file.
            DataOutputStream writer = new DataOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            
            writer.writeInt(_sheduledNotificationsIds.size());

            for (int i=0; i < _sheduledNotificationsIds.size(); i++)
            {
                writer.writeInt(_sheduledNotificationsIds.get(i));
            }

            writer.close(); 
        }
                
        catch (Exception e) {
            
        }
    }
    
    private static void ReadScheduledNotificationIds () {
        
        Context context = ApplicationActivity.getInstance().getApplicationContext();
        
        try {
            
            DataInputStream reader = new DataInputStream(context.openFileInput(FILE_NAME));
            
            
            int count = reader.readInt();

            // Cleared only after the count has been read, so a missing file leaves the in-memory
            // list as it was.
            _sheduledNotificationsIds.clear();

            for (int i = 0; i < count; i++)
            {
                int notificationId = reader.readInt();
                _sheduledNotificationsIds.add(notificationId);
            }

            reader.close();
        }
        
        catch (Exception e) {
            
        }
    }
    
    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern, using the default time zone and
     * locale.
     */
    private static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        DateFormat formatter = new SimpleDateFormat(dateFormat);
 
        // Create a calendar object that will convert the date and time value in milliseconds to date. 
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(milliSeconds);
         return formatter.format(calendar.getTime());
    }
}

/*
 * Tests the local-notification path. Scheduling sets an RTC_WAKEUP alarm whose PendingIntent
 * targets LocalNotificationAlarmReceiver, firing that intent runs the receiver, which posts the
 * notification, and cancelling clears both. A notification's id, its alarm's request code and its
 * saved id are all the message's hashCode(). The ids also persist in the private file
 * "notificationIds" as an int count followed by that many ints; savedIds() reads this format back,
 * and notificationRules() writes it directly to stand for an earlier process.
 */
package com.caldelix.dronewar_goo.unityandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
  private Context context;
  private AlarmManager alarms;
  private NotificationManager notifications;

  @Before
  public void launch() {
    context = Robolectric.buildActivity(ApplicationActivity.class).setup().get().getApplicationContext();
    alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Test
  public void scheduleSetsAWakeUpAlarmAndSavesItsId() throws Exception {
    long before = System.currentTimeMillis();
    LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(90, "Drones", "Hangar ready");

    ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // The delay is in seconds: 90 becomes 90000 ms added to the current time, bounded here by
    // clock readings taken before and after the call.
    assertTrue(alarm.getTriggerAtMs() >= before + 90000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 90000);
    List<Integer> saved = savedIds();
    // Only the last saved id is checked, so ids left in the file by earlier scheduling do not
    // break the test.
    assertEquals(Integer.valueOf("Hangar ready".hashCode()), saved.get(saved.size() - 1));
  }

  @Test
  public void firedAlarmShowsTheNotification() throws Exception {
    LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(5, "Drones", "Hangar ready");
    fire(shadowOf(alarms).getNextScheduledAlarm().operation);

    Notification shown = shadowOf(notifications).getNotification("Hangar ready".hashCode());
    assertEquals(id("icon_white", "drawable"), shown.getSmallIcon().getResId());
    assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(ApplicationActivity.class.getName(),
        shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    // contentView is a RemoteViews; applying it inflates the custom layout so its subject and
    // message TextViews can be read.
    View view = shown.contentView.apply(context, new FrameLayout(context));
    assertEquals("Drones", ((TextView) view.findViewById(id("subject", "id"))).getText().toString());
    assertEquals("Hangar ready", ((TextView) view.findViewById(id("message", "id"))).getText().toString());
  }

  @Test
  public void cancelAllRemovesShownNotificationsAndAlarms() throws Exception {
    LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(5, "Drones", "Hangar ready");
    LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(60, "Drones", "Energy full");
    // Only the 5-second alarm fires, leaving one shown notification and the 60-second alarm still
    // pending, so cancel all must clear both kinds.
    fire(shadowOf(alarms).getNextScheduledAlarm().operation);

    LocalNotificationWrapper.LocalNotificationWrapper_cancelAllLocalNotification();
    assertEquals(0, shadowOf(notifications).size());
    assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    // The emptied file still holds a count of 0, which savedIds() turns into an empty list.
    assertEquals(List.of(), savedIds());
  }

  @Test
  public void notificationRules() throws Exception {
    // An equal message replaces its alarm rather than adding one.
    LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(5, "Drones", "Hangar ready");
    // The same text gives the same request code and intent, so AlarmManager replaces the 5-second
    // alarm; the remaining trigger lies past now + 50000 ms, showing that the 60-second one won.
    LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(60, "Drones", "Hangar ready");
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    assertTrue(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 50000);

    // After a restart only the file knows of an earlier process's alarm: cancel all still cancels it.
    Intent earlier = new Intent(context, LocalNotificationAlarmReceiver.class).putExtra("message", "Old");
    // This alarm uses the receiver and hashCode request code the wrapper uses, but the current
    // process's wrapper never scheduled it.
    alarms.set(AlarmManager.RTC_WAKEUP, 0, PendingIntent.getBroadcast(context, "Old".hashCode(), earlier, 0));
    // Mode 0 is MODE_PRIVATE, which overwrites the file with a count of 2 and both ids.
    try (DataOutputStream out = new DataOutputStream(context.openFileOutput("notificationIds", 0))) {
      out.writeInt(2);
      out.writeInt("Old".hashCode());
      out.writeInt("Hangar ready".hashCode());
    }
    LocalNotificationWrapper.LocalNotificationWrapper_cancelAllLocalNotification();
    assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

    // A broadcast without a "message" extra posts nothing.
    context.sendBroadcast(new Intent(context, LocalNotificationAlarmReceiver.class).putExtra("title", "Drones"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(notifications).size());
  }

  private static void fire(PendingIntent operation) throws Exception {
    // send() only queues the broadcast; idling the main looper runs the receiver's onReceive
    // before the caller asserts.
    operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int id(String name, String type) {
    int id = context.getResources().getIdentifier(name, type, context.getPackageName());
    // getIdentifier returns 0 for an unknown name, so a missing resource fails here instead of
    // being compared as 0.
    assertNotEquals(0, id);
    return id;
  }

  private List<Integer> savedIds() throws Exception {
    List<Integer> ids = new ArrayList<>();
    try (DataInputStream in = new DataInputStream(context.openFileInput("notificationIds"))) {
      // openFileInput throws if the file was never written, so callers need at least one earlier
      // schedule or cancel.
      for (int count = in.readInt(); count > 0; count--) {
        ids.add(in.readInt());
      }
    }
    return ids;
  }
}

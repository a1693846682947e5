/*
 * Plays the plug-in's calls in the order a game would and prints each as "call -> answer" instead
 * of asserting. The launch must come first, because the game object is read back from
 * UnityPlayer.currentActivity. The dialog and notification results depend on draining the main
 * looper after a click or a fired alarm, so they are read only after idle().
 */
package com.caldelix.dronewar_goo.unityandroidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches ApplicationActivity, then this plays the game's
 * scripts, calling the plug-in's public methods and printing each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void playTheGamesPart() throws Exception {
    Robolectric.buildActivity(ApplicationActivity.class).setup();
    // The cast holds only because the launched activity made itself currentActivity in onCreate.
    ApplicationActivity game = (ApplicationActivity) UnityPlayer.currentActivity;
    print("getVersion", game.PlatformWrapper_getVersion());
    print("getBuildVersion", game.PlatformWrapper_getBuildVersion());
    print("getPreferredLanguage", game.PlatformWrapper_getPreferredLanguage());
    print("isRestrictedProfile", game.PlatformWrapper_isRestrictedProfile());
    print("getTotalMemory", game.PlatformWrapper_getTotalMemory());
    print("getFreeMemory", game.PlatformWrapper_getFreeMemory());
    game.PlatformWrapper_keepScreenOn(true);
    // The flags are printed in hex so the FLAG_KEEP_SCREEN_ON bit, 0x80, can be spotted among the
    // window's other flags.
    print("keepScreenOn(true), window flags", Integer.toHexString(game.getWindow().getAttributes().flags));
    // The answer is quoted so its start and end, and any blank, show in the output.
    print("getDereferredDeeplink", "\"" + game.PlatformWrapper_getDereferredDeeplink() + "\"");

    print("showDialog", game.PlatformWrapper_showDialog("Quit", "Leave the match?", "No", "Yes"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The dialog callback is the first message sent to Unity in this run, so it is log entry 0.
    print("tapped Yes, UnitySendMessage got", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

    AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
    NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(60, "Drone War", "Your hangar is ready");
    print("sheduleLocalNotification(60), alarms set", shadowOf(alarms).getScheduledAlarms().size());
    // The alarm is fired at once rather than after 60 s; idle() then lets the receiver post the
    // notification.
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    print("alarm fired, notifications shown", shadowOf(notifications).size());
    LocalNotificationWrapper.LocalNotificationWrapper_cancelAllLocalNotification();
    // Both counts go into one string, so the line reads as notifications, then alarms.
    print("cancelAllLocalNotification, notifications and alarms left",
        shadowOf(notifications).size() + " " + shadowOf(alarms).getScheduledAlarms().size());
  }

  private static void print(String call, Object answer) {
    // Each answer is printed as call, arrow, answer.
    System.out.println(call + " -> " + answer);
  }
}

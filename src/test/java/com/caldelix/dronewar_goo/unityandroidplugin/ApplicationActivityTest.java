/*
 * Robolectric tests of ApplicationActivity's PlatformWrapper_ methods, each run against an
 * activity freshly launched by launch(). Some tests read values straight back. Others change
 * platform state through Robolectric shadows (locale, user restrictions, memory info) and check
 * that the method follows it. Dialog tests click buttons, drain the main looper so queued
 * callbacks run, then read what reached Unity from the log lines that UnitySendMessage writes
 * under the "UnityPlayer" tag.
 */
package com.caldelix.dronewar_goo.unityandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {
  private ApplicationActivity activity;

  @Before
  public void launch() {
    // setup() drives the activity through create, start and resume, so work done in onCreate, such
    // as setting UnityPlayer.currentActivity, is in place before each test.
    activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
  }

  @Test
  public void launchedActivityIsUnitysCurrentActivityAndTheInstance() {
    assertSame(activity, UnityPlayer.currentActivity);
    assertSame(activity, ApplicationActivity.getInstance());
  }

  @Test
  public void versionAndBuildComeFromTheManifest() {
    assertEquals("1.0.7", activity.PlatformWrapper_getVersion());
    assertEquals("7", activity.PlatformWrapper_getBuildVersion());
  }

  @Test
  public void preferredLanguageIsTheDefaultLocale() {
    Locale before = Locale.getDefault();
    // The default locale is process-wide, so the finally block restores it and later tests do not
    // run in French.
    try {
      Locale.setDefault(Locale.FRANCE);
      assertEquals("fr_FR", activity.PlatformWrapper_getPreferredLanguage());
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  public void restrictedProfileFollowsNoModifyAccounts() {
    assertFalse(activity.PlatformWrapper_isRestrictedProfile());
    UserManager um = (UserManager) activity.getSystemService(Context.USER_SERVICE);
    // Setting only DISALLOW_MODIFY_ACCOUNTS for the current user is enough to flip the answer from
    // false to true.
    shadowOf(um).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
    assertTrue(activity.PlatformWrapper_isRestrictedProfile());
  }

  @Test
  public void dialogShowsItsTextsAndTheRightButtonSendsOk() {
    // The call returns the new dialog's id, 1 for the first dialog here; the arguments are title,
    // message, left (negative) button and right (positive) button, in that order.
    assertEquals(1, activity.PlatformWrapper_showDialog("Quit", "Leave the match?", "No", "Yes"));
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ShadowAlertDialog shown = shadowOf(dialog);
    assertEquals("Quit", shown.getTitle().toString());
    assertEquals("Leave the match?", shown.getMessage().toString());
    assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The click's callback is posted to the main looper; idling runs it before the log is read.
    shadowOf(Looper.getMainLooper()).idle();
    // The log line is gameObject, method and message joined by spaces, so the game receives "ok;"
    // plus the dialog id on __InfoManager__.NativeDialogCallback.
    assertEquals(List.of("__InfoManager__ NativeDialogCallback ok;1"), sentToUnity());
  }

  @Test
  public void dialogLeftButtonAndCancelSendCancelEachWithItsOwnId() {
    activity.PlatformWrapper_showDialog("A", "first", "No", "Yes");
    AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(2, activity.PlatformWrapper_showDialog("B", "second", "No", "Yes"));
    AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();

    // The second dialog is answered first, so the order cancel;2 then cancel;1 shows that each
    // callback carries its own dialog's id; cancel() reports "cancel" just as the left button
    // does.
    second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    first.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("__InfoManager__ NativeDialogCallback cancel;2",
        "__InfoManager__ NativeDialogCallback cancel;1"), sentToUnity());
  }

  @Test
  public void keepScreenOnSetsAndClearsTheWindowFlag() {
    activity.PlatformWrapper_keepScreenOn(true);
    assertTrue(keepsScreenOn());
    activity.PlatformWrapper_keepScreenOn(false);
    assertFalse(keepsScreenOn());
  }

  @Test
  public void memoryIsGivenInWholeMebibytes() {
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    // 3 GiB plus 1048575 bytes is 3072.99 MiB and must read 3072, and 512 MiB plus one byte must
    // read 512: bytes are divided by 1048576 and truncated, not rounded.
    info.totalMem = 3L * 1024 * 1048576 + 1048575;
    info.availMem = 512L * 1048576 + 1;
    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).setMemoryInfo(info);
    assertEquals(3072, activity.PlatformWrapper_getTotalMemory());
    assertEquals(512, activity.PlatformWrapper_getFreeMemory());
  }

  private boolean keepsScreenOn() {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private static List<String> sentToUnity() {
    // Messages come back in logging order, which the two-dialog test relies on.
    return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).toList();
  }
}

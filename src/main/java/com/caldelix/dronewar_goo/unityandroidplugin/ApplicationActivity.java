/*
 * Extends the Unity player activity with methods the game calls through a plugin bridge to read
 * app and device facts and to drive native UI. onCreate stores the running activity in a static
 * field, which getInstance hands out and the dialog builder uses as its context. The version,
 * language, profile and memory queries answer on the calling thread, while the dialog and
 * screen-on methods post their work to the UI thread. Dialog answers flow back to Unity as
 * messages carrying the id that PlatformWrapper_showDialog returned.
 */
package com.caldelix.dronewar_goo.unityandroidplugin;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

public class ApplicationActivity extends UnityPlayerActivity {
  
  /**
   * Set in onCreate; read by getInstance, by the dialog builder and, through getInstance, by
   * LocalNotificationWrapper for its file access.
   */
  private static ApplicationActivity mInstance;
  private static Context mContext;
  private Bundle mSavedInstanceState;
  
  private static String DEBUG_TAG = "ApplicationActivity";
  private static final boolean DEBUG_LOGS = false;
  
  /**
   * Name of the Unity object and method that receive dialog answers; the payload is the answer and
   * the dialog id joined by PARAMETER_DELIMETR, e.g. "ok;3".
   */
  private String UNITY_MESSAGE_OBJECT = "__InfoManager__";
  private String UNITY_NATIVE_DIALOG_CALLBACK_METHOD = "NativeDialogCallback";
  private String PARAMETER_DELIMETR = ";";
  

  /**
   * Last id handed out, so the first dialog gets 1; _dialogs maps each open dialog's id to it
   * until a button press or a cancel removes the entry.
   */
  private int _dialogId;
  private SparseArray<AlertDialog> _dialogs = new SparseArray<AlertDialog>();
  private String _dereferredDeeplink = "";
  
  
  public String PlatformWrapper_getDereferredDeeplink() {
    return _dereferredDeeplink;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {  
    super.onCreate(savedInstanceState);
    
    try {
      // Stored first so that later reads of mInstance get the running activity, since getInstance
      // otherwise builds a new object.
      mInstance = this;

      // Get global ApplicationContext
      mContext = getApplicationContext();
      mSavedInstanceState = savedInstanceState;
    } catch (Exception e) {
      Log.e(DEBUG_TAG, "OnCreate caused exception " + e);
    }            
  }
  
  /**
   * Returns the activity saved by onCreate; if none was stored yet, it constructs one and keeps
   * it.
   */
  public static ApplicationActivity getInstance() {
    if (mInstance == null)
        mInstance = new ApplicationActivity();
    return mInstance;
  }

  public String PlatformWrapper_getVersion() {
    // Falls back to "1.0" when the package lookup throws.
    String version = "1.0";
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

  public String PlatformWrapper_getBuildVersion() {
    String buildVersion = "1";
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      // versionCode is an int, turned into text such as "42"; "1" stays when the lookup fails.
      buildVersion = Integer.toString(pInfo.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return buildVersion;
  }

  public String PlatformWrapper_getPreferredLanguage() {
    // Locale.toString joins language and country with an underscore, e.g. "en_US".
    return Locale.getDefault().toString();
  }

  
  public boolean PlatformWrapper_isRestrictedProfile() {
    boolean isRestricted = false; 
    // getUserRestrictions needs API 18; below that, and on any exception, the method reports
    // false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      try {
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        Bundle restrictions = um.getUserRestrictions();
        isRestricted = restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
      } catch (Exception ex) {
        
      }
    }
    
    return isRestricted;
  }
  
  
  public int PlatformWrapper_showDialog(final String title, final String body, final String leftButton, final String rightButton) {
    // The id is taken on the caller's thread and returned at once, before the UI thread has built
    // the dialog, so Unity can match the later callback to this call.
    _dialogId++;
    final int dialogId = _dialogId;
    runOnUiThread(new Runnable() { 
      @Override
      public void run() {

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            String response = "ok" + PARAMETER_DELIMETR + String.valueOf(dialogId);
            UnityPlayer.UnitySendMessage(UNITY_MESSAGE_OBJECT, UNITY_NATIVE_DIALOG_CALLBACK_METHOD, response);
            _dialogs.delete(dialogId);
          }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            String response = "cancel" + PARAMETER_DELIMETR + String.valueOf(dialogId);
            UnityPlayer.UnitySendMessage(UNITY_MESSAGE_OBJECT, UNITY_NATIVE_DIALOG_CALLBACK_METHOD, response);
            _dialogs.delete(dialogId);
          }
        };

        // The back key or an outside touch sends the same "cancel;id" answer as the left button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            String response = "cancel" + PARAMETER_DELIMETR + String.valueOf(dialogId);
            UnityPlayer.UnitySendMessage(UNITY_MESSAGE_OBJECT, UNITY_NATIVE_DIALOG_CALLBACK_METHOD, response);
            _dialogs.delete(dialogId);
          }
        };

        // The left button is wired as negative and the right as positive; every answer path
        // removes the id from _dialogs.
        AlertDialog dialog = new AlertDialog.Builder(ApplicationActivity.mInstance)
        .setTitle(title)
        .setMessage(body)
        .setNegativeButton(leftButton, negativeListener)
        .setPositiveButton(rightButton,  positiveListener)
        .setOnCancelListener(cancelListener)
        .show();

        _dialogs.put(dialogId, dialog);
      }
    });

    return dialogId;
  }
  
  
  public void PlatformWrapper_keepScreenOn(final boolean screenOn) {
    runOnUiThread(new Runnable() { 
      @Override
      public void run() {
        // Window flags must change on the UI thread, hence the posted Runnable.
        if (screenOn)
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else 
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }
  
  
  public int PlatformWrapper_getTotalMemory() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // Dividing by 1048576 (1024*1024) turns bytes into whole megabytes, truncating: 3,221,225,472
    // bytes gives 3072.
    int totalMegs = (int) (mi.totalMem / 1048576L); 
    
    return totalMegs;
  }
  
  
  public int PlatformWrapper_getFreeMemory() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // Same conversion, applied to the memory currently available to the system.
    int availableMegs = (int) (mi.availMem / 1048576L);
    
    return availableMegs;
  }
}

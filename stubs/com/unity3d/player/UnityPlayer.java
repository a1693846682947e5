package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player (the engine is not rebuilt here): holds the running activity and
 * logs each message the plug-in sends to the game, so a run shows what the game would receive.
 */
public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
  }
}

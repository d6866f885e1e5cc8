package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the game brings; only what the plug-in calls.
 * A message for the game is written to the log under the tag "Unity".
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs the call; Unity's own UnitySendMessage delivers the message to the named
        // GameObject's method.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

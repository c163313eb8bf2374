/*
 * Stand-in for the Unity engine's UnityPlayer, which a Unity game brings and no registry serves.
 * It holds just the two members that the library calls, so that the library runs under
 * Robolectric: the activity that the host sets, and UnitySendMessage, which logs each message.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** Tag of the log line written for each message sent to the game. */
    public static final String TAG = "UnityPlayer";

    /** The game's activity; the host sets it. */
    public static Activity currentActivity;

    /**
     * Only logs here; Unity's own call delivers it to that GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}

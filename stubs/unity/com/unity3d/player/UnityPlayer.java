package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves: it holds the current
 * activity that the host sets and logs each message sent to Unity under the tag "Unity", where a
 * run prints it and a Robolectric test reads it back. The real engine replaces it in a game build.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // Only logs; Unity's own call invokes that method on the named GameObject.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

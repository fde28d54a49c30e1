package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player. UnitySendMessage is where the activity's
 * answers to the game's scripts arrive; with no engine here, it logs each call.
 */
public class UnityPlayer {

    private static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d(TAG, "UnitySendMessage>" + gameObject + ">" + methodName + ">" + message);
    }
}

package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message bridge. The engine is not here: each message that it
 * would deliver to a game object's method is logged and printed instead.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String value) {
        String line = "UnitySendMessage(" + gameObject + ", " + method + ", " + value + ")";
        Log.i("UnityPlayer", line);
        System.out.println(line);
    }
}

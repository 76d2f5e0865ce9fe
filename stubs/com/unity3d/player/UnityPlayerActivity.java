package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which a Unity game's main activity extends.
 * The engine itself is not here; this is a plain Activity so the SDK's Unity bridge can run.
 */
public class UnityPlayerActivity extends Activity {
}

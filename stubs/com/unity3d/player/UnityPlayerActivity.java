package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's game activity, which no registry serves.
 * The engine is not rebuilt: this is a plain Activity, the game's screen.
 */
public class UnityPlayerActivity extends Activity {
}

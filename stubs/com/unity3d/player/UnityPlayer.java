// Stand-in for Unity's player, which a Unity game brings and no registry serves: it only holds
// the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Stays null until a UnityPlayerActivity is created.
	 */
	public static Activity currentActivity;
}

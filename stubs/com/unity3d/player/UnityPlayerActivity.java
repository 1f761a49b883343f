// Stand-in for Unity's game activity, which a Unity game brings and no registry serves: like
// Unity's player, it makes itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets only currentActivity, whereas Unity's activity also creates and shows its player.
		UnityPlayer.currentActivity = this;
	}
}

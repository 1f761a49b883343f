/*
 * Readdresses each incoming broadcast, with its extras, to GcmIntentService in this app's package.
 */
package jp.zalvilio.goe.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives each push broadcast and hands it to GcmIntentService, holding a wake lock until
 * GcmIntentService calls completeWakefulIntent.
 */
public class Receiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// setComponent changes and returns this same intent, so the push fields travel unchanged.
		startWakefulService(context, intent.setComponent(comp));
	}
}

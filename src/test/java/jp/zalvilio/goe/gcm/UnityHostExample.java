/*
 * Plays Unity and the push service around the plug-in, with Robolectric as Android. register
 * starts the game activity, installs a proxy that records each callback into calls, then
 * initializes and registers. push sets the process importance and the screen state, broadcasts the
 * push and runs each service that was started, on this thread. notifications and wakeLock then
 * read back what was posted and held. run is the command-line entry and takes its inputs from
 * system properties.
 */
package jp.zalvilio.goe.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Does Unity's part and the push service's part around the plug-in, with Robolectric as Android,
 * and prints what the plug-in does.
 * mvn -B -q test -Dtest=UnityHostExample -Dsender=4242 [-Denabled=false] [-Dforeground=true] [-Dpush='{"title":"Raid","id":"3"}']
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/** Each callback the plug-in made, as "method: argument". */
	static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

	/** Unity's part: starts the game's activity, initializes, registers and waits for the first callback. */
	static String register(String sender, boolean enabled) throws InterruptedException {
		// Clearing first keeps a callback left from an earlier registration from answering this
		// one.
		calls.clear();
		// setup runs onCreate, so UnityPlayer.currentActivity is set before initialize is called.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		CallbacksToUnity callbacks = (CallbacksToUnity) Proxy.newProxyInstance(CallbacksToUnity.class.getClassLoader(),
				new Class<?>[] {CallbacksToUnity.class}, (proxy, method, args) -> {
					// Every CallbacksToUnity method is recorded by its name and first argument,
					// for example "OnRegisterPushFailed: sender id is missing".
					calls.add(method.getName() + ": " + args[0]);
					return null;
				});
		GOEUnityGCM.instance().initialize(sender, enabled, callbacks);
		GOEUnityGCM.instance().registerGCM();
		// Waits up to 20 seconds for the first callback and returns null if none comes.
		return calls.poll(20, TimeUnit.SECONDS);
	}

	/** The push service's and Android's part: sends the push broadcast and runs each service it started. */
	static void push(JSONObject fields, boolean foreground, boolean screenOn) {
		Application app = RuntimeEnvironment.getApplication();
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		// This is the only running process, marked foreground or cached.
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
		shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(screenOn);
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
			String key = keys.next();
			// Every field becomes a string extra, so {id:3} arrives as "3".
			intent.putExtra(key, fields.optString(key));
		}
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast, so any service it starts is queued.
		shadowOf(Looper.getMainLooper()).idle();
		// Each started service is handled in turn until the queue is empty.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();
		}
	}

	/** Each notification posted, as one line. */
	static List<String> notifications() {
		List<String> lines = new ArrayList<>();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			Notification n = posted.getNotification();
			// A title or text missing from the extras prints as "null".
			lines.add("id " + posted.getId() + ", title " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ", text " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", ticker " + n.tickerText
					+ ", priority " + n.priority + ", large icon " + (n.getLargeIcon() != null)
					+ ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		return lines;
	}

	/** The tag of the last wake lock taken while it is held, else "none". */
	static String wakeLock() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// A lock that was taken and then released gives "none", just as no lock does.
		return lock != null && lock.isHeld() ? shadowOf(lock).getTag() : "none";
	}

	@Test
	public void run() throws Exception {
		// enabled is true unless the property is exactly "false".
		System.out.println(register(System.getProperty("sender"), !"false".equals(System.getProperty("enabled"))));
		if (System.getProperty("push") == null) {
			return;
		}
		// The screen is always off here, so a push may take the wake lock; foreground is on only
		// for -Dforeground=true.
		push(new JSONObject(System.getProperty("push")), Boolean.getBoolean("foreground"), false);
		List<String> posted = notifications();
		System.out.println(posted.isEmpty() ? "no notification posted" : String.join("\n", posted));
		System.out.println("wake lock held: " + wakeLock());
	}
}

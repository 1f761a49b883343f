/*
 * Sends pushes through UnityHostExample.push and checks the notification GcmIntentService posts
 * and any wake lock left held. It covers defaults for missing or bad fields, the enabled flag,
 * foreground suppression and waking with the screen off.
 */
package jp.zalvilio.goe.gcm;

import static jp.zalvilio.goe.gcm.UnityHostExample.notifications;
import static jp.zalvilio.goe.gcm.UnityHostExample.push;
import static jp.zalvilio.goe.gcm.UnityHostExample.wakeLock;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	/**
	 * Every expected notification ends this way, with a large icon and a tap that opens Unity's
	 * game activity.
	 */
	static final String OPENS = ", large icon true, opens com.unity3d.player.UnityPlayerActivity";

	@Before
	public void enablePush() {
		// Each test starts with posting enabled and no callbacks, so registration plays no part.
		GOEUnityGCM.instance().initialize("4242", true, null);
	}

	@Test
	public void pushBecomesNotificationInTheBackground() throws Exception {
		push(new JSONObject("{title:'Raid',message:'Boss is up',ticker:'Boss!',id:'3'}"), false, true);
		assertEquals(Collections.singletonList("id 3, title Raid, text Boss is up, ticker Boss!, priority 0" + OPENS), notifications());
		// With the screen on, no wake lock may remain held after the service has run.
		assertEquals("none", wakeLock());
	}

	@Test
	public void missingAndBadFieldsTakeTheirDefaults() throws Exception {
		push(new JSONObject(), false, true);
		assertEquals(Collections.singletonList("id 0, title , text , ticker , priority 0" + OPENS), notifications());
		push(new JSONObject("{title:'Raid',ticker:'',id:'x',priority:'2'}"), false, true);
		// Id 'x' is not a number and gives 0, an empty ticker falls back to the title Raid, and
		// priority '2' is kept. Both pushes use id 0, so only one notification is active.
		assertEquals(Collections.singletonList("id 0, title Raid, text , ticker Raid, priority 2" + OPENS), notifications());
	}

	@Test
	public void nothingIsPostedWhenDisabledOrInTheForeground() throws Exception {
		// In the foreground nothing is posted, even though posting is enabled.
		push(new JSONObject("{title:'Raid'}"), true, true);
		assertEquals(Collections.emptyList(), notifications());
		// Initializing again with enabled false turns posting off for the pushes after it.
		GOEUnityGCM.instance().initialize("4242", false, null);
		push(new JSONObject("{title:'Raid'}"), false, true);
		assertEquals(Collections.emptyList(), notifications());
		assertEquals("none", wakeLock());
	}

	@Test
	public void screenOffWakesUnlessWakableIsFalse() throws Exception {
		// With the screen off, a push takes and keeps the CpuLock wake lock unless it carries
		// wakable 'false'.
		push(new JSONObject("{wakable:'false'}"), false, false);
		assertEquals("none", wakeLock());
		push(new JSONObject(), false, false);
		assertEquals("CpuLock", wakeLock());
	}
}

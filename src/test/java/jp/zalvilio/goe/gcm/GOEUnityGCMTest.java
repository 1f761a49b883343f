/*
 * Checks, through UnityHostExample's Unity side, what registration reports back to Unity.
 */
package jp.zalvilio.goe.gcm;

import static jp.zalvilio.goe.gcm.UnityHostExample.calls;
import static jp.zalvilio.goe.gcm.UnityHostExample.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GOEUnityGCMTest {
	@Test
	public void registersAndHandsTheIdToUnity() throws Exception {
		String call = register("4242", true);
		// The id is the sender plus a random UUID, so only that it is non-empty is checked.
		assertTrue(call, call.matches("OnRegisterPushSucceeded: .+"));
	}

	@Test
	public void blankSenderFailsWithThePushServiceError() throws Exception {
		// A single space counts as blank, since the sender is trimmed before the check.
		assertEquals("OnRegisterPushFailed: sender id is missing", register(" ", true));
		// The failure must be the only callback, with nothing more within a second.
		assertNull(calls.poll(1, TimeUnit.SECONDS));
	}
}

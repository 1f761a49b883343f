// Stand-in for the push service's client (Google Play services' GCM), which no registry reached
// here serves. It hands out registration ids itself instead of asking the push service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.trim().isEmpty()) {
			throw new IOException("sender id is missing");
		}
		// The id is built locally from the sender and a random UUID, where the real client gets
		// its id from the push service.
		return senderId + ":" + UUID.randomUUID();
	}
}

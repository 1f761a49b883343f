/*
 * Keeps push settings in static fields and registers the device with Google Cloud Messaging,
 * reporting the token or the last error to the Unity callback. initialize must run before
 * registerGCM, because the background task reads the sender id and callback stored there.
 * registerGCM posts to the current Unity activity's UI thread, which starts an AsyncTask whose
 * doInBackground retries registration and calls the callback from the background thread.
 */
package jp.zalvilio.goe.gcm;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class GOEUnityGCM {

	private static GOEUnityGCM _instance = null;

	// Unity向けのcallback
	private static CallbacksToUnity unityCallback;

	public static GOEUnityGCM instance()
	{
		if (_instance == null) {
			_instance = new GOEUnityGCM();
		}
		return _instance;
	}

	// #region variables
	private static String senderId; // GCMSenderID
	/**
	 * Read by GcmIntentService to drop incoming messages; stays true until initialize passes
	 * false.
	 */
	public static boolean isPushEnabled = true;
	private final static int retryCount = 5;
	// #endregion

	// #region methods
	public void initialize(
			String sender_id,
			boolean is_push_enabled,
			CallbacksToUnity unityCallback) {
		senderId = sender_id;
		isPushEnabled = is_push_enabled;
		this.unityCallback = unityCallback;
	}

	public void registerGCM() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				new RegisterGCMTask().execute();
			}
		});
	}
	// #endregion

	// #region RegisterGCMTask
	private class RegisterGCMTask extends AsyncTask<Void, Void, String>
	{
		protected String doInBackground(Void... voidArray) {
			String rId = "";
			String errorMsg = "";

			// At most retryCount (5) attempts; the loop stops at the first non-empty registration
			// id.
			for (int retry = 0; retry < retryCount; retry++) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
					rId = gcm.register(senderId);
				} catch (Throwable e) {
					// A failed attempt leaves rId empty, and errorMsg keeps only the most recent
					// exception's message, which can itself be null.
					errorMsg = e.getMessage();
				}

				if (!rId.equals("")) {
					break;
				}
			}

			if (TextUtils.isEmpty(rId)) {
				unityCallback.OnRegisterPushFailed(errorMsg);
			} else {
				unityCallback.OnRegisterPushSucceeded(rId);
			}

			return null;
		}
    }
	// #endregion
}

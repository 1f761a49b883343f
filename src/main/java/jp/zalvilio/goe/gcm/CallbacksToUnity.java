/*
 * Declares the callbacks the Unity side implements; each receives one string: a device token on
 * success, an error message on failure, or notification data.
 */
package jp.zalvilio.goe.gcm;

// Unity側で定義されたcallback
public interface CallbacksToUnity {
	// #region callbacks
	public void OnRegisterPushSucceeded(String deviceToken);
	public void OnRegisterPushFailed(String error);

	public void OnUnregisterPushSucceeded(String deviceToken);
	public void OnUnregisterPushFailed(String error);

	public void OnPushNotificationsReceived(String notificationData);
	// #endregion
}

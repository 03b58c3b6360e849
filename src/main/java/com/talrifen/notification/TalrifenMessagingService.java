package com.talrifen.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The Firebase messaging service declared in the manifest: it hands each push message and each
 * new token to TalrifenNotificationManager.
 */
public class TalrifenMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		TalrifenNotificationManager.getInstance(this).handleMessage(remoteMessage);
	}

	@Override
	public void onNewToken(String token) {
		TalrifenNotificationManager.getInstance(this).updateRegistrationId(token);
	}
}

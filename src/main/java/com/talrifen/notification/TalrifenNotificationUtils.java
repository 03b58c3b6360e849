/*
 * Static helpers that keep the device token and push-server settings in the "talrifen" preferences
 * file. They reach that file through the context of the TalrifenResourceManager singleton.
 */
package com.talrifen.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrifen.TalrifenResourceManager;

/**
 * <strong color="#ff0000">[ Talrifen Push Notification Service ]</strong>
 *
 * Push Device Token 관련 유틸성 기능을 제공하기 위한 Class이다.
 *
 */
public final class TalrifenNotificationUtils {

	private static String LOG_TAG							= "NXNotificationUtils";

	private TalrifenNotificationUtils() {}

	/**
	 * All values live in the "talrifen" preferences file. Each method fails softly before
	 * TalrifenResourceManager exists: saves return false, loads return null and the port returns
	 * -1.
	 */
	public static boolean saveDeviceToken(String token) {

		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		if(rm == null)
			return false;
		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The true result only means the resource manager was available; it does not depend on
		// what commit reports.
		editor.putString("push.token", token);
		editor.commit();

		return true;
	}

	protected static String loadDeviceToken() {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		if(rm == null)
			return null;
		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		return preferences.getString("push.token", null);
	}

	/**
	 * All four values are written in one commit, so each save replaces every one of them. A null
	 * host removes the stored entry, and loadPushHostProperty then falls back to the configured
	 * host.
	 */
	public static boolean savePushProperties(String host, int port, String userId, String sessionId) {

		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		if(rm == null)
			return false;
		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("push.host", host);
		editor.putInt("push.port", port);	
		editor.putString("push.userid", userId);
		editor.putString("push.sessionid", sessionId);
		editor.commit();

		return true;
	}

	protected static String loadPushHostProperty() {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		if(rm == null)
			return null;
		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		// A saved host wins; the config's host is used only when none is stored.
		return preferences.getString("push.host", rm.getConfig().getPushServerConfig().getHost());
	}

	protected static int loadPushPortProperty() {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		if(rm == null)
			return -1;
		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		// A saved port wins; the config's port is used only when none is stored.
		return preferences.getInt("push.port",rm.getConfig().getPushServerConfig().getPort());
	}

	protected static String loadPushUserIdProperty() {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		if(rm == null)
			return null;
		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		// User and session ids have no config fallback; they stay null until savePushProperties
		// runs.
		return preferences.getString("push.userid", null);
	}

	protected static String loadPushSessionIdProperty() {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		if(rm == null)
			return null;
		SharedPreferences preferences = rm.getContext().getSharedPreferences("talrifen", Context.MODE_PRIVATE);
		return preferences.getString("push.sessionid", null);
	}

}

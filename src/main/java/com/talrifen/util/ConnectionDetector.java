/*
 * Reports whether the active network is available and connected or connecting. It returns false
 * when there is no connectivity service or no active network.
 */
package com.talrifen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is available, as TalrifenActivity.isConnected checks it.
 */
public class ConnectionDetector {

	private final Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// isConnectedOrConnecting also counts a link that is still being set up.
		return netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting();
	}
}

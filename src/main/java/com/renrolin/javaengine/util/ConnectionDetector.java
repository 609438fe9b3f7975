/*
 * Checks whether the system reports a connected active network.
 */
package com.renrolin.javaengine.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renrolin.javaengine.GameApplication;

/**
 * Tells from the system's connectivity state whether a network connection is up.
 */
public class ConnectionDetector {

	public static boolean isConnectingToInternet() {
		// Uses the GameApplication instance as the context.
		return isConnectingToInternet(GameApplication.getInstance());
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If there is no connectivity service, the result is false.
		if (connectivity == null) {
			return false;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// True only when there is an active network and it is connected; a network that is only
		// connecting gives false.
		return info != null && info.isConnected();
	}
}

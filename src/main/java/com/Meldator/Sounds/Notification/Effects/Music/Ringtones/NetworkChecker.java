/*
 * Checks connectivity through ConnectivityManager's active network, using a static Context.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate.
 */
final class NetworkChecker {
	/**
	 * Must be set before isAvailable runs; while it is null, that call throws
	 * NullPointerException.
	 */
	static Context context;

	static boolean isAvailable() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}

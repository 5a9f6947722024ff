/*
 * Answers network and storage questions from static state. init stores the application context,
 * and the network checks read the active network through it from the connectivity service.
 */
package com.IxriVia.sansinternet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network checks for callers without a Context at hand. The services and screens that call it
 * hand it the application context first.
 */
public final class ConnectionChecker {

	static Context context;

	private ConnectionChecker() {
	}

	static void init(Context anyContext) {
		// Keeping the application context means the screen or service passed in is not the object
		// held in this static field.
		context = anyContext.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		// Before init has run there is no context, so this gives null and both isOnline and isWifi
		// return false.
		return (context == null) ? null : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/** True when some network is connected. */
	public static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** True when shared storage is mounted. */
	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when the connected network is Wi-Fi. */
	public static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

}

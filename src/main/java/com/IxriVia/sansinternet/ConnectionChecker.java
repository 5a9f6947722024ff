package com.IxriVia.sansinternet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers without a Context at hand. The services and screens that call it
 * hand it the application context first.
 */
public final class ConnectionChecker {

	static Context context;

	private ConnectionChecker() {
	}

	static void init(Context anyContext) {
		context = anyContext.getApplicationContext();
	}

	/** True when some network is connected. */
	public static boolean isConnected() {
		if (context == null) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}

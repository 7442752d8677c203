/*
 * Static helpers: a connectivity check made through the application context, a null-or-empty
 * string test, and a sleep that keeps an interruption visible.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public static boolean isNetworkUp() {
		ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Thread.sleep clears the interrupt flag when it throws, so the flag is set again for
			// callers.
			Thread.currentThread().interrupt();
		}
	}
}

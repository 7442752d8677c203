/*
 * Thin wrappers that pass tag and message straight to android.util.Log at the debug, info, verbose
 * and error levels.
 */
package com.zalralor.helpers;

import android.util.Log;

public class Logger {
	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logi(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logv(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void loge(String tag, String msg) {
		Log.e(tag, msg);
	}
}

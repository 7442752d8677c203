/*
 * Stand-in for the sonic SDK core's logger (the core can't be had): hands on to android.util.Log.
 */
package com.cyberen.sdk.core.internal.util;

public class Log {
	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}

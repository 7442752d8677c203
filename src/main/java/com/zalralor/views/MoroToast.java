package com.zalralor.views;

import android.widget.Toast;

import com.zalralor.helpers.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Toasts of the app's strings; a toast with an id replaces the one of that id still showing.
 */
public class MoroToast {

	/**
	 * Toasts are keyed by the caller's id and never removed; cancelling one that has already gone
	 * does nothing.
	 */
	private static final Map<Integer, Toast> shown = new HashMap<Integer, Toast>();

	/**
	 * A toast without an id is not tracked, so it is never replaced.
	 */
	public static void makeText(int resId, int duration) {
		Toast.makeText(AppContext.get(), resId, duration).show();
	}

	public static void makeText(int resId, int duration, int id) {
		Toast previous = shown.get(id);
		if (previous != null) {
			previous.cancel();
		}
		Toast toast = Toast.makeText(AppContext.get(), resId, duration);
		shown.put(id, toast);
		toast.show();
	}
}

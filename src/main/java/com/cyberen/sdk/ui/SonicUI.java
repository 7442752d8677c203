/*
 * Abstract facade for the SDK's UI. The static get() delegates to SonicUIInternal.getInternal(),
 * and callers go through that object to initialize with the host activity, client, API key and R
 * class, show content, cancel notifications and shut down.
 */
package com.cyberen.sdk.ui;

import android.app.Activity;

import com.cyberen.sdk.ui.internal.SonicUIInternal;

/**
 * The SDK's public UI entry point; get() gives the one SonicUIInternal.
 */
public abstract class SonicUI {

	public static SonicUI get() {
		return SonicUIInternal.getInternal();
	}

	public abstract void initialize(Activity activity, SonicUIClient client, String apiKey, Class<?> rClass);

	public abstract SonicUIClient getClient();

	public abstract void cancelNotifications();

	public abstract void showContent(long contentId);

	public abstract void showContentNavigator();

	public abstract void shutdown();
}

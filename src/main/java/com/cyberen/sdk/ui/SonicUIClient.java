package com.cyberen.sdk.ui;

import android.view.View;
import android.view.ViewGroup;

import com.cyberen.sdk.core.objects.SonicContent;

/**
 * Implemented by the app that hosts the SDK's UI.
 */
public interface SonicUIClient {
	/**
	 * Main's implementation posts to the UI thread before it shows anything.
	 */
	void heardSignal();

	/** 0 lets the SDK use its own notification icon. */
	int getNotificationIconResourceId();

	/** null lets the SDK use its default row. */
	View getContentNavigatorRowView(View convertView, ViewGroup parent, SonicContent content);
}

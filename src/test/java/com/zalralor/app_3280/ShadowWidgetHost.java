package com.zalralor.app_3280;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part that Robolectric's shadow leaves out: an update for a provider reaches
 * each of its widgets, as Android's widget service does, as a copy that the home screen applies
 * on its own main thread.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		int[] ids = getAppWidgetIds(provider);
		// Cloned so the caller's later changes to views don't reach the widgets, like the
		// service's copy.
		RemoteViews copy = views.clone();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			updateAppWidget(ids, copy);
		} else {
			// Off the main thread the update waits until the main looper runs it.
			new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, copy));
		}
	}
}

package com.zalralor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zalralor.streaming.MediaPlayerService;

/**
 * The home-screen widget; MoroWidgetUpdateService keeps it up to date.
 */
public class MoroWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Every update starts the update service, whatever the widget ids are.
		context.startService(new Intent(context, MoroWidgetUpdateService.class));
	}

	/**
	 * The running player, or null while the service that this starts is not running yet.
	 */
	public static MediaPlayerService getMediaStreamer(Context context) {
		// Gives null the first time. The service started below only shows up through getRunning
		// after its onCreate has run, so callers must ask again later.
		MediaPlayerService service = MediaPlayerService.getRunning();
		if (service == null) {
			context.startService(new Intent(context, MediaPlayerService.class));
		}
		return service;
	}
}

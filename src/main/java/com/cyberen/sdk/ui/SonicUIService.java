/*
 * Each start with the delayed-content action walks the SDK's active content. Content whose show
 * time fell between the previous run and now gets a notification. The earliest future show time
 * becomes an RTC_WAKEUP alarm that restarts this service with the same action, and every start
 * ends by stopping itself.
 */
package com.cyberen.sdk.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.internal.SonicUIInternal;

/**
 * Posts the notifications of delayed content once their show time has come, and sets an alarm
 * that starts it again for the next one.
 */
public class SonicUIService extends Service {

	private static final String ACTION_UPDATE_DELAYED_CONTENT = "com.cyberen.sdk.ACTION_UPDATE_DELAYED_CONTENT";

	/**
	 * Static, so it persists across starts while the process lives; it is first set at class load,
	 * so content due before that moment fails the show-time test below.
	 */
	private static long lastCheck = System.currentTimeMillis();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_UPDATE_DELAYED_CONTENT.equals(intent.getAction())) {
			long now = System.currentTimeMillis();
			long next = Long.MAX_VALUE;
			for (SonicContent content : Sonic.get().getAllActiveContent()) {
				long showTime = content.getShowTime();
				if (showTime > now) {
					next = Math.min(next, showTime);
				} else if (showTime > lastCheck) {
					SonicUIInternal.getInternal().createNotification(content);
				}
			}
			lastCheck = now;
			if (next < Long.MAX_VALUE) {
				SonicUIIntent alarmIntent = new SonicUIIntent(ACTION_UPDATE_DELAYED_CONTENT, null, this, SonicUIService.class);
				AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarms.set(AlarmManager.RTC_WAKEUP, next, PendingIntent.getService(this, 0, alarmIntent, 0));
			}
		}
		// Paired with START_NOT_STICKY, so only the alarm set above starts the service again.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

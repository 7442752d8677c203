/*
 * Static holder of the application context and of the activity resumed most recently. The first
 * time set sees a given Application, it registers callbacks that record each resumed activity and
 * clear it on destroy. get returns null until set runs, and currentActivity returns null until a
 * tracked activity resumes.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Holds the application context and the activity that was resumed last.
 */
public class AppContext {

	private static Context context;
	private static Application trackedApplication;
	private static Activity currentActivity;

	public static void set(Context ctx) {
		context = ctx.getApplicationContext();
		// Compared with the last tracked Application, so repeated calls from activities and
		// services register the callbacks only once.
		if (context instanceof Application && context != trackedApplication) {
			trackedApplication = (Application) context;
			trackedApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityResumed(Activity activity) {
					currentActivity = activity;
				}

				public void onActivityDestroyed(Activity activity) {
					// Cleared only when the destroyed activity is still the current one, so
					// destroying an older activity keeps a newer one.
					if (currentActivity == activity) {
						currentActivity = null;
					}
				}

				public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

				public void onActivityStarted(Activity activity) { }

				public void onActivityPaused(Activity activity) { }

				public void onActivityStopped(Activity activity) { }

				public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			});
		}
	}

	public static Context get() {
		return context;
	}

	public static Activity currentActivity() {
		return currentActivity;
	}
}

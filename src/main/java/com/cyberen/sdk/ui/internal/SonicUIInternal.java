/*
 * Connects the core Sonic engine to the SDK's screens as a lazily created singleton. initialize
 * stores resources, contexts and the client listener, then registers this object as the engine's
 * client and starts listening. Engine callbacks then drive the UI: due auto-engage content opens a
 * web or video viewer, and content whose show time lies ahead is handed to SonicUIService.
 * Notifications open the matching viewer or the navigator. Holding an activity decides the path:
 * showContent and auto-engage need one, while notifications fall back to the application context
 * once shutdown clears it.
 */
package com.cyberen.sdk.ui.internal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.SonicClient;
import com.cyberen.sdk.core.SonicIntent;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.SonicUIClient;
import com.cyberen.sdk.ui.SonicUIIntent;
import com.cyberen.sdk.ui.SonicUIService;
import com.cyberen.sdk.ui.activities.SonicContentNavigatorActivity;
import com.cyberen.sdk.ui.activities.SonicContentVideoPlayerActivity;
import com.cyberen.sdk.ui.activities.SonicContentWebViewActivity;
import com.cyberen.sdk.ui.internal.cache.SonicCache;

import java.util.List;

public class SonicUIInternal extends SonicUI implements SonicClient {

	private final static String DRAWABLE_NOTIFICATION_ICON = "sonic_notification_icon";
	private static final String TAG = "SonicUIInternal";
	/**
	 * Base notification id; createNotification adds the content id to it, so each content item
	 * gets its own notification and pending-intent slot.
	 */
	private static final int NOTIFICATION_ID = 12345678;

	/**
	 * Id of the content last opened by auto-engage, checked against each due activation so the
	 * same content is not reopened by the next activation batch.
	 */
	private long mLastAutoEngagedId;
	private Context mContext;
	private String mLastCodeGuid;
	private static SonicUIInternal gInstance;

	private SonicResources mResources;
	private Activity mActivity;
	private SonicUIClient mClient;

	/**
	 * The null check is repeated inside the lock so two threads passing the outer check together
	 * still build only one instance.
	 */
	public static final SonicUIInternal getInternal() {
		if (gInstance == null) {
			synchronized (SonicUIInternal.class) {
				if (gInstance == null) {
					gInstance = new SonicUIInternal();
				}
			}
		}
		return gInstance;
	}	

	/**
	 * URL aliases get the web view activity and video aliases get the video player. Any other
	 * alias returns null, which callers must handle. The content id travels as an extra.
	 */
	public SonicIntent getContentIntent(SonicContent content) {
		SonicIntent intent = null;
		String rootType = content.getTypeAlias();
		if (rootType.equals("URLCONTENT") || rootType.equals("AUTO_ENGAGE_URL")) {
			intent = new SonicIntent(getContext(), SonicContentWebViewActivity.class);
		} else if (rootType.equals("VIDEOCONTENT") || rootType.equals("AUTO_ENGAGE_VIDEO")) {
			intent = new SonicIntent(getContext(), SonicContentVideoPlayerActivity.class);
		}
		if (intent != null) {
			intent.putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", content.getId());
		}
		return intent;
	}

	public Context getContext() {
		// Prefers the activity so launches start from it; after shutdown only the application
		// context is left, and before initialize both are null.
		return mActivity != null ? mActivity : mContext;
	}

	public SonicResources getResources() {
		return mResources;
	}

	@Override
	public SonicUIClient getClient() {
		return mClient;
	}

	@Override
	public void initialize(Activity activity, SonicUIClient client, String apiKey, Class<?> rClass) {
		// All fields are set before the engine is initialized and starts listening, so callbacks
		// through this client find them in place.
		mResources = new SonicResources(rClass);
		mContext = activity.getApplicationContext();
		mActivity = activity;
		mClient = client;

		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		Sonic.get().initialize(mContext, this, apiKey);
		Sonic.get().startListening();
	}

	@Override
	public void cacheOfflineContent(Sonic sonic, List<SonicContent> content) {
		SonicCache.get().downloadMultiple(content);
	}

	@Override
	public void deletedContentWithIdentifier(Integer id) { }

	@Override
	public boolean didHearCode(Sonic sonic, String guid, long activationDelay) {
		Log.v(TAG, "didHearCode: " + guid);
		
		if (mClient != null) {
			mClient.heardSignal();
		}

		// Returns false only when the guid repeats the last accepted guid; the listener is still
		// notified of every signal either way.
		if (mLastCodeGuid == null || !mLastCodeGuid.equals(guid)) {
			mLastCodeGuid = guid;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A missing field gives nullDefault, and any present value other than true in any letter case
	 * gives false.
	 */
	private boolean getFieldValue(SonicContent content, String fieldName, boolean nullDefault) {
		boolean value = nullDefault;
		if (content.getField(fieldName) != null) {
			value = Boolean.parseBoolean(content.getField(fieldName));
		}
		return value;
	}

	@Override
	public void didReceiveActivations(Sonic sonic, List<SonicActivation> activations) {
		// Content with a future show time only sets the flag. The first due auto-engage item not
		// already engaged is shown and the loop stops, so later items are not examined. Example:
		// [A due and autoEngage; B delayed] opens A, and since B is never reached,
		// updateDelayedContent is not called.
		boolean delayedContentFound = false;
		for (SonicActivation activation : activations) {
			SonicContent content = activation.getContent();			
			boolean showDelayedContent = content.getShowTime() > System.currentTimeMillis();
			if (showDelayedContent) {
				delayedContentFound = true;
			} else {
				boolean isAutoEngage = getFieldValue(content, "autoEngage", false);
				boolean alreadyAutoEngaged = (content.getId() == mLastAutoEngagedId);
				if (mActivity != null && isAutoEngage && !alreadyAutoEngaged) {
					showContent(content.getId());
					mLastAutoEngagedId = content.getId();
					break;
				}
			}
		}

		if (delayedContentFound) {
			updateDelayedContent();
		}
	}

	@Override
	public void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public void createNotification(SonicContent content) {
		// Content whose show time is still ahead gets only a log entry here.
		boolean showLater = content.getShowTime() > System.currentTimeMillis();
		if (showLater) {
			Log.v(TAG, "Content " + content.getTitle() + " is not visible yet, no notification created");
		} else {
			Log.v(TAG, "Delivering to background");

			//Icon supplied by the client takes precedence
			int icon = 0;
			if (SonicUI.get().getClient() != null) {
				icon = SonicUI.get().getClient().getNotificationIconResourceId();
			}

			// Icon 0 means the client gave none; the named drawable is tried next, and a lookup
			// result of 0 or less leaves the icon at 0.
			if (icon == 0) {
				//If icon wasn't set via client, look for default
				int iconId = getInternal().getResources().getResourceDrawable(DRAWABLE_NOTIFICATION_ICON);
				if (iconId > 0) {
					icon = iconId;
				}
			}

			// Example: content id 7 gives 12345685. The same value is the pending-intent request
			// code, so each item keeps a separate intent whose extras FLAG_UPDATE_CURRENT
			// refreshes.
			final int id = (int)(NOTIFICATION_ID + content.getId());
			SonicIntent contentIntent = getInternal().getContentIntent(content);
			if (contentIntent == null) {
				// Content with no viewer of its own opens the navigator at its row.
				contentIntent = new SonicIntent(getContext(), SonicContentNavigatorActivity.class);
				contentIntent.putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", content.getId());
			}
			PendingIntent contentUri = PendingIntent.getActivity(getContext(), id, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification.Builder(getContext()).setSmallIcon(icon)
					.setTicker(content.getField("listTitle")).setContentTitle(content.getField("listTitle"))
					.setContentText(content.getField("listSubtitle")).setContentIntent(contentUri).build();

			// Removes any notification already posted for this content before reposting under the
			// same id.
			notificationManager.cancel(id);
			notificationManager.notify(id, notification);
		}
	}

	public void updateDelayedContent() {
		SonicUIIntent sIntent = new SonicUIIntent("com.cyberen.sdk.ACTION_UPDATE_DELAYED_CONTENT", null, getContext(), SonicUIService.class);
		getContext().startService(sIntent);
	}

	@Override
	public boolean inForeground() {
		return mActivity != null;
	}

	@Override
	public void showContent(long contentId) {
		// Without an activity the request is only logged. An unknown id shows a toast, and content
		// whose alias has no viewer is ignored.
		if (mActivity == null) {
			Log.i(TAG, "Activity is not set, can not launch navigator - showContent");
		} else {
			SonicContent content = Sonic.get().getContent(contentId);
			if (content == null) {
				Toast.makeText(mActivity, "No content for activation", Toast.LENGTH_LONG).show();
			} else {
				//Create intent and check subtype
				SonicIntent intent = getContentIntent(content);
				if (intent != null) {
					mActivity.startActivity(intent);
				}
			}
		}
	}

	public void showContentNavigator(SonicContent content) {
		if (mActivity == null) {
			Log.i(TAG, "Activity is not set, can not launch navigator - showContentNavigator");
		} else {
			Intent intent = new Intent(mActivity, SonicContentNavigatorActivity.class);	
			if (content != null) {
				intent.putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", content.getId());
			}
			mActivity.startActivity(intent);	
		}
	}
	
	@Override
	public void showContentNavigator() {
		showContentNavigator(null);
	}
	
	@Override
	public void shutdown() {
		// Drops the activity but keeps the application context, so notifications can still be
		// built and cancelled.
		Sonic.get().shutdown();
		mActivity = null;		
	}
}

/*
 * Keeps a home-screen app widget in step with a music player and a recent-activity feed. Widget
 * buttons send explicit Intents back to this service, and onStartCommand routes each action to a
 * handler that edits remoteViews and pushes them with updateAppWidget. Feed results arrive through
 * onDataReady or onDataError, which rebuild up to eight rows from the official or user list picked
 * by the static officialActivitySelected flag. Player callbacks from MediaPlayerObserver go to
 * handleStateChanged, which swaps the play, pause and progress views. firstTimeSetup has to run
 * before the button handlers, because they write into the remoteViews it creates.
 */
package com.zalralor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.actionbarsherlock.R;
import com.zalralor.app_3280.Main;
import com.zalralor.app_3280.RecentActivity;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Runs only as a started service, since onBind returns null, so the widget reaches it through the
 * PendingIntents built in firstTimeSetup.
 */
public class MoroWidgetUpdateService extends AbstractService implements MediaPlayerObserver, OnDataReadyListener {

	public static final String TAG = MoroWidgetUpdateService.class.getName();

	/**
	 * Each action string is set on an explicit Intent in firstTimeSetup and matched in
	 * onStartCommand, so renaming one side alone leaves a button with no handler.
	 */
	private static final String ACTION_PLAY = "com.zalralor.app_3280.ACTION_PLAY";
	private static final String ACTION_NEXT = "com.zalralor.app_3280.ACTION_NEXT";
	private static final String ACTION_PREV = "com.zalralor.app_3280.ACTION_PREV";
	private static final String ACTION_REFRESH = "com.zalralor.app_3280.ACTION_REFRESH";
	private static final String ACTION_OFFICIALACTIVITY = "com.zalralor.app_3280.ACTION_OFFICIALACTIVITY";
	private static final String ACTION_USERACTIVITY = "com.zalralor.app_3280.ACTION_USERACTIVITY";

	/**
	 * These fields are static, so the player handle, feed URL and flags outlive one service
	 * instance; onDestroy clears only the player handle.
	 */
	private static MediaPlayerService mediaPlayerService = null;
	private static String feedUrl = null;
	/**
	 * Every button action checks this counter first, and stopLoading lowers it but never below
	 * zero.
	 */
	private static byte servicesLoading = 0;
	/**
	 * Last state applied by handleStateChanged; it is used to skip repeated states and to decide
	 * whether a network change pauses.
	 */
	private MediaPlayerStates currState = MediaPlayerStates.LOADING;
	private static boolean noMusic = false;
	private static boolean officialActivitySelected = false;

	private ComponentName thisWidget;
	private RemoteViews remoteViews;

	/**
	 * Latest feed result from onDataReady; while it is null, buildRecentActivityContent empties
	 * the row container and adds no rows.
	 */
	private RecentActivityModel activityDataModel;
	
	private Runnable activityUpdater;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Setup runs only when neither the widget component nor the views exist yet, so a
		// re-created service does not wire the buttons twice.
		if(remoteViews == null && thisWidget == null) {
			thisWidget = new ComponentName(this, MoroWidgetProvider.class);
			firstTimeSetup();
		}
	}
	
	/**
	 * Fetches the player handle from the widget provider again on every call and reports whether
	 * there is one; callers check the result before using mediaPlayerService.
	 */
	private boolean updateMediaStreamer() {
		mediaPlayerService = MoroWidgetProvider.getMediaStreamer(getApplicationContext());
		return (mediaPlayerService != null);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent, which Android can deliver on a sticky restart, does nothing here, while
        // an unknown or missing action rebuilds the whole widget.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
               if(servicesLoading <= 2) playButton(); 
            } else if (ACTION_NEXT.equals(action)) {
                if(servicesLoading <= 2) nextButton();
            } else if (ACTION_PREV.equals(action)) {
                if(servicesLoading <= 2) prevButton();
            } else if (ACTION_REFRESH.equals(action)) {
                // Shows the loading row at once, then requests fresh data, whose answer comes back
                // through onDataReady or onDataError.
                if(servicesLoading <= 2) {
					loadingRecentActivity(true);
					getRecentActivity();
                }
            } else if (ACTION_OFFICIALACTIVITY.equals(action)) {
                if(servicesLoading <= 2) officialActivityButton();
			} else if (ACTION_USERACTIVITY.equals(action)) {
                if(servicesLoading <= 2) userActivityButton(); 
			} else {
                firstTimeSetup();
            }
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

	private void stopLoading(){
		if(servicesLoading!=0) servicesLoading--;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Drops the pending play, pause and tab runnables so that none of them runs after the
		// service is gone.
		handler.removeCallbacksAndMessages(null);
		mediaPlayerService = null;
		MediaPlayerService.unRegisterObserver(this);
	}
	
	private void firstTimeSetup() {

		if(confMan == null) {
			AppContext.set(getApplicationContext());
			confMan = ConfigurationManager.getConfig(getApplicationContext());
		}
		
		// Without a music section the feed-only layout is used, and none of the player wiring in
		// the else branch applies.
		noMusic = !confMan.hasSection(AppSections.MUSIC);

		if(noMusic) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
			remoteViews.setTextViewText(R.id.artist_name, getString(R.string.app_name));
		} else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);

			// The observer is registered before the player handle is read, so state changes start
			// reaching handleStateChanged.
			MediaPlayerService.registerObserver(this);

			updateMediaStreamer();

			// tapping the home icon action - open the main app
			final Intent homeIntent = new Intent(context, Main.class);
			final PendingIntent homePendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setImageViewResource(R.id.logo, R.drawable.icon);
			remoteViews.setOnClickPendingIntent(R.id.logo, homePendingIntent);

			// Starts the player area in the loading look until the first state callback; passing
			// false leaves the push to the updateAppWidget call at the end.
			makeControlsForLoadingState(false);

			// the following code will map Media Buttons to music control commands
			final Intent playIntent = new Intent(this, MoroWidgetUpdateService.class);
			playIntent.setAction(ACTION_PLAY);
			// Every service PendingIntent uses request code 0, and only their different actions
			// keep them apart as separate PendingIntents.
			final PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

			remoteViews.setOnClickPendingIntent(R.id.play_button, playPendingIntent);
			// Play and pause share one intent, and playButton decides which to do from the
			// player's current state.
			remoteViews.setOnClickPendingIntent(R.id.pause_button, playPendingIntent);

			final Intent prevIntent = new Intent(this, MoroWidgetUpdateService.class);
			prevIntent.setAction(ACTION_PREV);
			final PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, prevIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.prev_button, prevPendingIntent);

			final Intent nextIntent = new Intent(this, MoroWidgetUpdateService.class);
			nextIntent.setAction(ACTION_NEXT);
			final PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.next_button, nextPendingIntent);
		}

		final Intent officialActivityIntent = new Intent(this, MoroWidgetUpdateService.class);
		officialActivityIntent.setAction(ACTION_OFFICIALACTIVITY);
		final PendingIntent officialActivityPendingIntent = PendingIntent.getService(this, 0, officialActivityIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.official_activity_button, officialActivityPendingIntent);
		SpannableString officialActivityText = new SpannableString(getString(R.string.official)+" "+getString(R.string.recent_activity));
		officialActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialActivityText.length(), 0);
		remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);

		final Intent userActivityIntent = new Intent(this, MoroWidgetUpdateService.class);
		userActivityIntent.setAction(ACTION_USERACTIVITY);
		final PendingIntent userActivityPendingIntent = PendingIntent.getService(this, 0, userActivityIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.user_activity_button, userActivityPendingIntent);
		SpannableString userActivityText = new SpannableString(getString(R.string.user)+" "+getString(R.string.recent_activity));
		userActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, userActivityText.length(), 0);
		remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);

		final Intent refreshIntent = new Intent(this, MoroWidgetUpdateService.class);
		refreshIntent.setAction(ACTION_REFRESH);
		final PendingIntent refreshPendingIntent = PendingIntent.getService(this, 0, refreshIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent);
		
		// Marks the user tab and posts a rebuild from whatever model is already held;
		// getRecentActivity then fetches new data, and updateAppWidget pushes the finished views.
		userActivityButton();

		getRecentActivity();

		updateAppWidget();
	}

	/**
	 * Reads the feed URL from the configuration once and keeps it in the static field, then asks
	 * DataAccess for the recent-activity section with this service as the listener.
	 */
	private void getRecentActivity() {	
		if(feedUrl == null) {
			if(confMan == null) {
				AppContext.set(getApplicationContext());
				confMan = ConfigurationManager.getConfig(getApplicationContext());
			}
			feedUrl = confMan.getRecentActivityUrl();
		}
		DataAccess.getInstance().getData(feedUrl, true, AppSections.RECENT_ACTIVITY, this, 60000L);
	}
	
	/**
	 * Synchronized because it is reached from both the handler runnables and the data callbacks;
	 * it rebuilds the row container from activityDataModel for the selected tab.
	 */
	private synchronized void buildRecentActivityContent(boolean refreshView) {

		stopLoading();

		// Recreates the views when a callback arrives before setup, choosing the layout from
		// noMusic as firstTimeSetup does.
		if(remoteViews == null) {
			if(noMusic) {
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
			} else {
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
			}
		}

		remoteViews.removeAllViews(R.id.activity_wrapper);
		
		String content = getString(R.string.error_msg_no_app_data);
		String title, nickname = "";

		if(activityDataModel != null) {
			int rowNumber = 1;
			ArrayList<HashMap<String, Object>> recents;
			if(officialActivitySelected) {
				recents = activityDataModel.getRecentActivity("official");
			} else {
				recents = activityDataModel.getRecentActivity("users");
			}
			for(HashMap<String, Object> recent : recents) {
				HashMap<String, Object> associatedContent = (HashMap<String, Object>) recent.get("associatedContent");
				String iconUrl = (String) recent.get("@1x");

				RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);

				// Comments prefer associatedContent's message, other types prefer detailText and
				// then titleText, and summary is the fallback on every path; for example, a
				// non-comment row with empty detailText and titleText shows its summary.
				if(associatedContent != null){
					if(((String)recent.get("type")).equals("comment")) {
						if(Utils.isEmpty((String) associatedContent.get("message"))) {
							title = (String) recent.get("summary");
						} else {
							title = (String) associatedContent.get("message");
						}
					} else {
						if(Utils.isEmpty((String) associatedContent.get("detailText"))) {
							title = (String) recent.get("titleText");
						} else {
							title = (String) associatedContent.get("detailText");
						}
						if(Utils.isEmpty(title)) {
							title = (String) recent.get("summary");
						}
					}
				} else {
					title = (String) recent.get("summary");
				}
				remoteRowViews.setTextViewText(R.id.activity_content, title);
				remoteRowViews.setTextColor(R.id.activity_content, Color.WHITE);

				HashMap<String, Object> creator = (HashMap<String, Object>) recent.get("creator");
				// A missing creator or an empty name leaves the nickname view as the row layout
				// defines it.
				nickname = creator != null ? (String) creator.get("name") : "";
				if(!Utils.isEmpty(nickname)) {
					remoteRowViews.setTextViewText(R.id.nickname, nickname);
					remoteRowViews.setTextColor(R.id.nickname, Color.WHITE);
					remoteRowViews.setViewVisibility(R.id.nickname, View.VISIBLE);
				}

				if(!Utils.isEmpty(iconUrl)){
					// The image is requested for each row and set by the method name
					// setImageBitmap; rows without an @1x URL keep the layout's icon.
					Bitmap bm = ImageAccess.getInstance().getImage(iconUrl, context);
					remoteRowViews.setBitmap(R.id.activity_icon, "setImageBitmap", bm);
				} 

				if(associatedContent != null){
					String contentUrl = (String) associatedContent.get("link");
					Intent intent = launchActivity(contentUrl);
					// rowNumber serves as the request code so each row keeps its own
					// PendingIntent; with one shared code and FLAG_UPDATE_CURRENT, rows opening
					// the same activity would overwrite each other's extras.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, rowNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteRowViews.setOnClickPendingIntent(R.id.activity_content, pendingIntent);
					remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, pendingIntent);
				} else {
					// Rows without linked content open the recent-activity screen, and since their
					// intents are identical they can share request code 0.
					final Intent recentIntent = new Intent(context, RecentActivity.class);
					final PendingIntent recentPendingIntent = PendingIntent.getActivity(context, 0, recentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteRowViews.setOnClickPendingIntent(R.id.activity_content, recentPendingIntent);
					remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, recentPendingIntent);
				}


				remoteViews.addView(R.id.activity_wrapper, remoteRowViews);							

				// At most 8 rows are added. rowNumber starts at 1 and the loop breaks after the
				// eighth addView.
				if(rowNumber==8)break;
				rowNumber++;

			}  
		}
		if(refreshView) updateAppWidget();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;		
	}

	/**
	 * Pushes the current remoteViews to every instance of the widget named by thisWidget; any
	 * exception is logged and swallowed, so a failed push does not stop the service.
	 */
	private void updateAppWidget() {
		try {
			final AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
			manager.updateAppWidget(thisWidget, remoteViews);
		} catch (Exception e) {
			Logger.loge(MoroWidgetUpdateService.TAG, e.toString());
		}    	
	}

	/**
	 * Replaces all rows with one loading row; callers that push again soon after pass false to
	 * avoid a second update.
	 */
	private void loadingRecentActivity(boolean refreshView) {

		remoteViews.removeAllViews(R.id.activity_wrapper);

		RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
		remoteRowViews.setTextViewText(R.id.activity_content, getString(R.string.loading));
		remoteViews.addView(R.id.activity_wrapper, remoteRowViews);

		if(refreshView) updateAppWidget();
	}

	@Override
	public void onDataReady(Object data) {
		// A non-null result is also saved to a file named recent_activity before the rows are
		// rebuilt.
		activityDataModel = (RecentActivityModel) data;
		if(activityDataModel != null) FileSystemAccessor.getInstance().putObjectToFile(context, "recent_activity", activityDataModel);
		// A fresh result always resets the selection, with its tab styling, to the user feed,
		// matching the state that firstTimeSetup starts in.
		if(officialActivitySelected) { officialActivitySelected = false; userActivityButton(); }
		if(!noMusic) {
			// When a player exists but is not playing, the paused look is forced, and the progress
			// call switches to the playing look only if the player reports playing by then.
			if(updateMediaStreamer() && !mediaPlayerService.isPlaying()) {
				handleStateChanged(MediaPlayerStates.PAUSED);
				handleProgressChanged(mediaPlayerService.getProgress(), mediaPlayerService.getElapsedTime());
			}
		}
		buildRecentActivityContent(true);
	}

	@Override
	public void onDataError(Exception e, String type) {
		Logger.loge(MoroWidgetUpdateService.TAG, e.toString());
	}

	@Override
	public void onDataError(Exception e) {
		Logger.loge(MoroWidgetUpdateService.TAG, e.toString());
		// Puts back the rows of the last feed in place of the loading row.
		buildRecentActivityContent(true);
	}

	/**
	 * Each player control does nothing when there is no player or Utils.isNetworkUp returns false.
	 */
	private void playButton() {
		if(updateMediaStreamer() && Utils.isNetworkUp()) {
			if(mediaPlayerService.isPlaying()) {
				pause();
			} else {
				play();
			}
		}
	}
	private void prevButton() {
		if(updateMediaStreamer() && Utils.isNetworkUp()) {	
			makeControlsForLoadingState(true);
			mediaPlayerService.playPrevItem();
		}
	}
	private void nextButton() {
		if(updateMediaStreamer() && Utils.isNetworkUp()) {
			makeControlsForLoadingState(true);
			mediaPlayerService.playNextItem();
		}
	}

	/**
	 * The buttons change and the progress bar is pushed first, and the player call is posted with
	 * no delay so it runs after this method returns.
	 */
	private void pause() {
		makeControlsForPausedState(false);
		makeLoadingControls(true);
		handler.postDelayed(pauseMediaRunnable, 0);
	}

	private void play() {
		makeControlsForPlayingState(false);
		makeLoadingControls(true);
		handler.postDelayed(playMediaRunnable, 0);
	}

	private Runnable playMediaRunnable = new Runnable() {
		public void run() {
			// A paused player resumes from where it stopped, and any other state starts streaming
			// again.
			if(mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
				mediaPlayerService.resume();
			} else {
				mediaPlayerService.startStreaming();
			}
		}     
	};

	private Runnable pauseMediaRunnable = new Runnable() {
		public void run() {
			mediaPlayerService.pause();
		}     
	};

	/**
	 * With clear set, the three track fields are blanked; otherwise they are filled from the
	 * current item, and any exception is logged with the views left as they were.
	 */
	private void updateTrackInfo(boolean clear, boolean refreshView) {
		try {
			if(clear) {
				remoteViews.setTextViewText(R.id.artist_name, "");
				remoteViews.setTextViewText(R.id.track_title, "");
				remoteViews.setTextViewText(R.id.album_name, "");
				if(refreshView) {
					AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
					manager.updateAppWidget(thisWidget, remoteViews);
				}
				return;
			}
			if(updateMediaStreamer()) {
				DataRow row = mediaPlayerService.getCurrentPlayingItem();
				remoteViews.setTextViewText(R.id.artist_name, row.getValue("artist"));
				remoteViews.setTextViewText(R.id.track_title, row.getValue("title"));
				remoteViews.setTextViewText(R.id.album_name, row.getValue("album"));
				if(refreshView) updateAppWidget();
			}
		} catch (Exception e) {
			Logger.loge(MoroWidgetUpdateService.TAG, e.toString());
		}
	}

	@Override
	public void handleProgressChanged(int progressState, String time) {
		// Progress ticks make up for a missed state change: if the player is playing but currState
		// is not PLAYING, it goes through handleStateChanged(PLAYING).
		if(updateMediaStreamer() && mediaPlayerService.isPlaying() && currState != MediaPlayerStates.PLAYING) handleStateChanged(MediaPlayerStates.PLAYING);
	}

	@Override
	public void handleStateChanged() { }

	@Override
	public void handleProgressChanged() { }

	@Override
	public void handleProgressChanged(int progress) { }

	@Override
	public void handleNetworkModeChange(boolean isNetworkUp) {
		// Any network change while playing pauses, whether the network came up or went down.
		if(updateMediaStreamer() && currState == MediaPlayerStates.PLAYING) pause();
	}

	@Override
	public void handleStateChanged(MediaPlayerStates state) {
		
		Logger.logd(TAG, "handleStateChanged: "+state);
		
		// Repeated states return early, so each transition updates the widget once.
		if(currState == state) return;

		currState = state;

		switch (state) {
		case LOADING:
			break;
		case PLAYING:
			makeControlsForPlayingState(false);
			updateTrackInfo(false, true);
			break;
		case PAUSED:
			makeControlsForPausedState(false);
			updateTrackInfo(false, true);
			break;
		case COMPLETED:
			// Completion only lowers the loading counter and refreshes the track text, while the
			// buttons keep their last look.
			stopLoading();
			updateTrackInfo(false, true);
			break;
		case IDLE:
			// IDLE writes the track info without pushing, and the paused-controls call then pushes
			// both in one update.
			updateTrackInfo(false, false);
			makeControlsForPausedState(true);
			break;
		case DESTROYED:
			break;
		default:
			// Any state not listed above shows the playing controls.
			makeControlsForPlayingState(true);
			break;
		}
	}

	/**
	 * Makes the official tab bold and white and dims the user tab, shows the loading row, pushes,
	 * then posts loadOfficialActivity, which rebuilds rows from the held model without a new
	 * fetch.
	 */
	private void officialActivityButton() {
		SpannableString officialActivityText = new SpannableString(getString(R.string.official)+" "+getString(R.string.recent_activity));
		officialActivityText.setSpan(new StyleSpan(Typeface.BOLD), 0, officialActivityText.length(), 0);
		SpannableString userActivityText = new SpannableString(getString(R.string.user)+" "+getString(R.string.recent_activity));
		userActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, userActivityText.length(), 0);
		remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);
		remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);
		remoteViews.setInt(R.id.official_activity_button, "setTextColor", Color.WHITE);
		// 0xBDBDBDBD is a translucent grey for the unselected tab, and white marks the selected one.
		remoteViews.setInt(R.id.user_activity_button, "setTextColor", 0xBDBDBDBD);
		loadingRecentActivity(false);
		updateAppWidget();
		handler.postDelayed(loadOfficialActivity, 0);
	}

	/**
	 * Mirror of officialActivityButton for the user tab, with bold and white on the user label.
	 */
	private void userActivityButton() {
		SpannableString officialActivityText = new SpannableString(getString(R.string.official)+" "+getString(R.string.recent_activity));
		officialActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialActivityText.length(), 0);
		SpannableString userActivityText = new SpannableString(getString(R.string.user)+" "+getString(R.string.recent_activity));
		userActivityText.setSpan(new StyleSpan(Typeface.BOLD), 0, userActivityText.length(), 0);
		remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);
		remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);
		remoteViews.setInt(R.id.official_activity_button, "setTextColor", 0xBDBDBDBD);
		remoteViews.setInt(R.id.user_activity_button, "setTextColor", Color.WHITE);
		loadingRecentActivity(false);
		updateAppWidget();
		handler.postDelayed(loadUserActivity, 0);
	}

	/**
	 * The flag is set inside the runnable, so it changes only after the loading row has been
	 * pushed.
	 */
	private Runnable loadOfficialActivity = new Runnable() { 
		public void run() {
			officialActivitySelected = true;
			buildRecentActivityContent(true);
		}
	};
	private Runnable loadUserActivity = new Runnable() { 
		public void run() {
			officialActivitySelected = false;
			buildRecentActivityContent(true);
		}
	};

	private void makeLoadingControls(boolean refreshView) {
		Logger.logd(TAG, "makeLoadingControls()");
		remoteViews.setViewVisibility(R.id.progress_container, View.VISIBLE);
		if(refreshView) updateAppWidget();
	}

	private void makeControlsForPlayingState(boolean refreshView) {
		Logger.logd(TAG, "makeControlsForPlayingState()");
		stopLoading();
		remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
		remoteViews.setViewVisibility(R.id.play_button, View.GONE);
		remoteViews.setViewVisibility(R.id.pause_button, View.VISIBLE);
		if(refreshView) updateAppWidget();
	}

	private void makeControlsForPausedState(boolean refreshView) {
		Logger.logd(TAG, "makeControlsForPausedState()");
		stopLoading();
		remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
		remoteViews.setViewVisibility(R.id.play_button, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.pause_button, View.GONE);
		if(refreshView) updateAppWidget();
	}

	/**
	 * Blanks the artist and album, shows the loading text as the title and reveals the progress
	 * bar; the playing and paused methods hide the bar again.
	 */
	private void makeControlsForLoadingState(boolean refreshView) {
		Logger.logd(TAG, "makeControlsForLoadingState()");
		remoteViews.setTextViewText(R.id.artist_name, "");
		remoteViews.setTextViewText(R.id.album_name, "");
		remoteViews.setTextViewText(R.id.track_title, getString(R.string.loading));
		makeLoadingControls(false);
		if(refreshView) updateAppWidget();
	}

	private Intent launchActivity(String url) {
		String activityName;
		String value = null;
		Hashtable<String, String> sections = confMan.getControllerToSectionMap();
		Intent intent = new Intent(context, RecentActivity.class);

		try {
			if(url.contains("moro://")) {
				url = url.substring(7);
				url = StringHelper.removeSpaces(url);	
				String[] parts = StringHelper.explode(url, "\\?");
				String controller = parts[0];
				// Detail controllers take their activity from the static map and read an optional
				// value from the text after the equals sign in the query.
				if(ConfigurationManager.detailControllersToActivities.containsKey(controller)) {
					activityName = ConfigurationManager.detailControllersToActivities.get(controller);
					if(parts.length > 1 && !Utils.isEmpty(parts[1])) {
						String[] get = StringHelper.explode(parts[1], "=");
						if(get.length > 1) value = get[1];
					}
				} else {
					// Other controllers are looked up in the section table, and any name
					// containing the categories section becomes that section; a missing entry
					// throws and is caught below, leaving the default intent.
					activityName = sections.get(controller);
					if(activityName.contains(AppSections.CATEGORIES)) activityName = AppSections.CATEGORIES;
				}
				if(!Utils.isEmpty(activityName)) {
					try {
						// The class is found from the package name plus the activity name; the
						// guid extra is added only when the query gave a value.
						final Class<?> clazz = Class.forName(StringHelper.build(context.getPackageName(), ".", activityName));
						intent = new Intent(context, clazz);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if(!Utils.isEmpty(value)) intent.putExtra(IntentExtras.get("guid"), value);
					} catch (Exception e) {
						Logger.loge(MoroWidgetUpdateService.TAG, "Error starting activity "+e.toString()+" "+e.toString());
					}
				}
			}
		} catch (Exception e) {
			Logger.loge(MoroWidgetUpdateService.TAG, "Error starting activity "+e.toString());
		}
		return intent;
	}

}

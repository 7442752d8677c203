/*
 * Plays a fetched playlist through one MediaPlayer and reports to a static observer list every
 * state change, a progress tick each second and connectivity changes. startStreaming fetches the
 * playlist through DataAccess when none is held. onDataReady posts to the handler, resets to the
 * first track and calls playCurrentItem, which prepares asynchronously. onPrepared then starts
 * playback and the tick, and onCompletion moves on to the next track, wrapping to the first. All
 * state changes go through setState, and getRunning exposes the instance between onCreate and
 * onDestroy.
 */
package com.zalralor.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Streams the music playlist's tracks, telling its observers each state change, the progress while
 * playing and network changes.
 */
public class MediaPlayerService extends AbstractService implements OnDataReadyListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	public static final String TAG = MediaPlayerService.class.getName();

	/**
	 * The list is static, so observers can register before the service is created. Iteration walks
	 * a snapshot, so an observer may unregister inside a callback without breaking the loop.
	 */
	private static final List<MediaPlayerObserver> observers = new CopyOnWriteArrayList<MediaPlayerObserver>();
	private static MediaPlayerService running;

	private MediaPlayer player;
	private List<DataRow> playlist;
	private int current;
	private MediaPlayerStates state = MediaPlayerStates.IDLE;

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isNetworkUp = Utils.isNetworkUp();
			for (MediaPlayerObserver observer : observers) {
				observer.handleNetworkModeChange(isNetworkUp);
			}
		}
	};

	private Runnable progressUpdater = new Runnable() {
		public void run() {
			for (MediaPlayerObserver observer : observers) {
				observer.handleProgressChanged(getProgress(), getElapsedTime());
			}
			// Reposts itself every 1000 ms until removeCallbacks runs in pause, playCurrentItem,
			// onCompletion or onDestroy.
			handler.postDelayed(this, 1000);
		}
	};

	public static void registerObserver(MediaPlayerObserver observer) {
		// A second registration of an equal observer is ignored, so each observer gets each
		// callback once.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static void unRegisterObserver(MediaPlayerObserver observer) {
		observers.remove(observer);
	}

	/**
	 * The service while it runs, else null.
	 */
	public static MediaPlayerService getRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Published last, so getRunning only returns a service whose player and receiver are
		// already set up.
		running = this;
	}

	@Override
	public void onDestroy() {
		running = null;
		// The tick is removed before release, so no tick reads a released player.
		handler.removeCallbacks(progressUpdater);
		unregisterReceiver(networkReceiver);
		player.release();
		setState(MediaPlayerStates.DESTROYED);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Plays the current item, loading the playlist first when there is none.
	 */
	public void startStreaming() {
		if (playlist == null || playlist.isEmpty()) {
			setState(MediaPlayerStates.LOADING);
			// The result comes back through onDataReady or onDataError, and both post their work
			// to the handler.
			DataAccess.getInstance().getData(confMan.getMusicPlaylistUrl(), true, AppSections.MUSIC, this);
		} else {
			playCurrentItem();
		}
	}

	public void pause() {
		if (state == MediaPlayerStates.PLAYING) {
			player.pause();
			handler.removeCallbacks(progressUpdater);
			setState(MediaPlayerStates.PAUSED);
		}
	}

	public void resume() {
		if (state == MediaPlayerStates.PAUSED) {
			player.start();
			setState(MediaPlayerStates.PLAYING);
			handler.post(progressUpdater);
		}
	}

	public void playNextItem() {
		if (playlist == null || playlist.isEmpty()) {
			startStreaming();
		} else {
			// Wraps past the end: with 3 tracks, index 2 goes to 0.
			current = (current + 1) % playlist.size();
			playCurrentItem();
		}
	}

	public void playPrevItem() {
		if (playlist == null || playlist.isEmpty()) {
			startStreaming();
		} else {
			// The size is added before subtracting so the operand never goes negative. Index 0 of
			// 3 gives (0+3-1)%3 = 2, where (0-1)%3 would be -1 in Java.
			current = (current + playlist.size() - 1) % playlist.size();
			playCurrentItem();
		}
	}

	public boolean isPlaying() {
		return state == MediaPlayerStates.PLAYING;
	}

	public MediaPlayerStates getPlayerState() {
		return state;
	}

	/**
	 * The track with its artist, title and album, or null before the playlist is loaded.
	 */
	public DataRow getCurrentPlayingItem() {
		return playlist == null || playlist.isEmpty() ? null : playlist.get(current);
	}

	/**
	 * Percent of the track played.
	 */
	public int getProgress() {
		// The duration is read only while a track is playing or paused, that is, after
		// preparation.
		int duration = hasTrack() ? player.getDuration() : 0;
		// The 100L makes the product long, so long positions cannot overflow an int. A position of
		// 30,000 ms in a 120,000 ms track gives 3,000,000/120,000 = 25.
		return duration > 0 ? (int) (player.getCurrentPosition() * 100L / duration) : 0;
	}

	/**
	 * Time played as "m:ss".
	 */
	public String getElapsedTime() {
		int seconds = hasTrack() ? player.getCurrentPosition() / 1000 : 0;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	private boolean hasTrack() {
		return state == MediaPlayerStates.PLAYING || state == MediaPlayerStates.PAUSED;
	}

	private void playCurrentItem() {
		handler.removeCallbacks(progressUpdater);
		setState(MediaPlayerStates.LOADING);
		try {
			// reset returns the player to idle, which setDataSource requires after an earlier
			// track.
			player.reset();
			player.setDataSource(playlist.get(current).getValue("url"));
			player.prepareAsync();
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.build("Can't play ", playlist.get(current).getValue("url"), ": ", e.toString()));
			// On failure the service goes IDLE and stays on the same track.
			setState(MediaPlayerStates.IDLE);
		}
	}

	private void setState(MediaPlayerStates newState) {
		state = newState;
		for (MediaPlayerObserver observer : observers) {
			observer.handleStateChanged(newState);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(MediaPlayerStates.PLAYING);
		// The tick starts after the state is PLAYING, so its first tick already reads real
		// progress.
		handler.post(progressUpdater);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		handler.removeCallbacks(progressUpdater);
		// Observers see COMPLETED before playNextItem moves on; after the last track it wraps to
		// the first.
		setState(MediaPlayerStates.COMPLETED);
		playNextItem();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDataReady(final Object data) {
		// Results come on the loading thread; the player is used on the main thread only.
		handler.post(new Runnable() {
			public void run() {
				playlist = (List<DataRow>) data;
				// A new playlist starts at its first track, so an index left from the old playlist
				// cannot exceed the new size.
				current = 0;
				playCurrentItem();
			}
		});
	}

	@Override
	public void onDataError(Exception e) {
		Logger.loge(TAG, StringHelper.build("No playlist: ", e.toString()));
		// Posted like onDataReady, so this state change runs on the handler's thread too.
		handler.post(new Runnable() {
			public void run() {
				setState(MediaPlayerStates.IDLE);
			}
		});
	}

	@Override
	public void onDataError(Exception e, String type) { }
}

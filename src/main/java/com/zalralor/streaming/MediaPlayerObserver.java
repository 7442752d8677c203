/*
 * Callbacks a player service sends to its observers about state changes, playback progress and the
 * network going up or down.
 */
package com.zalralor.streaming;

import com.zalralor.constants.MediaPlayerStates;

public interface MediaPlayerObserver {
	void handleStateChanged();

	void handleStateChanged(MediaPlayerStates state);

	void handleProgressChanged();

	void handleProgressChanged(int progress);

	/** progress in percent, time elapsed as "m:ss" */
	void handleProgressChanged(int progress, String time);

	void handleNetworkModeChange(boolean isNetworkUp);
}

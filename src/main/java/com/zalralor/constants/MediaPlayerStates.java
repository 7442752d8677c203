/*
 * Enum of six media player states, from LOADING to DESTROYED.
 */
package com.zalralor.constants;

public enum MediaPlayerStates {
	LOADING, PLAYING, PAUSED, COMPLETED, IDLE, DESTROYED
}

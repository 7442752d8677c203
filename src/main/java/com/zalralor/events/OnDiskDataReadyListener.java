/*
 * Callbacks DataThreadDisk makes with parsed data or the exception, plus url, type, key and arg.
 */
package com.zalralor.events;

public interface OnDiskDataReadyListener {
	void onCacheReady(Object data, String url, String type, Integer key, Object arg);

	void onCacheError(Exception ex, String url, String type, Integer key, Object arg);
}

/*
 * Callbacks DataThreadNetwork makes; like the disk listener, but key comes before url.
 */
package com.zalralor.events;

public interface OnNetworkDataReadyListener {
	void onCacheReady(Object data, Integer key, String url, String type, Object arg);

	void onCacheError(Exception ex, Integer key, String url, String type, Object arg);
}

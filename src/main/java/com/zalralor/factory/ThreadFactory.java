/*
 * Static factories that only construct a named Thread, a DataThreadDisk or a DataThreadNetwork
 * from their arguments. None of them starts the thread, so callers must call start().
 */
package com.zalralor.factory;

import com.zalralor.cache.DataThreadDisk;
import com.zalralor.cache.DataThreadNetwork;
import com.zalralor.events.OnDiskDataReadyListener;
import com.zalralor.events.OnNetworkDataReadyListener;

public class ThreadFactory {

	public static Thread newThread(Runnable runnable, String name) {
		return new Thread(runnable, name);
	}

	public static DataThreadDisk newThreadDisk(String url, String type, OnDiskDataReadyListener listener, Integer key, Object arg) {
		return new DataThreadDisk(url, type, listener, key, arg);
	}

	public static DataThreadNetwork newThreadNetwork(String url, String type, OnNetworkDataReadyListener listener,
			Integer key, boolean showOnDataReady, Object arg) {
		return new DataThreadNetwork(url, type, listener, key, showOnDataReady, arg);
	}
}

/*
 * Thread that reads the file DataThreadNetwork.cacheFile maps the URL to and decodes it as UTF-8.
 * It parses the text with DataThreadNetwork.parse for the type, then passes the result or the
 * exception to the listener with url, type, key and arg.
 */
package com.zalralor.cache;

import com.zalralor.events.OnDiskDataReadyListener;

import java.nio.file.Files;

/**
 * Reads a feed kept by DataThreadNetwork and reports it parsed the same way.
 */
public class DataThreadDisk extends Thread {

	private final String url;
	private final String type;
	private final OnDiskDataReadyListener listener;
	private final Integer key;
	private final Object arg;

	public DataThreadDisk(String url, String type, OnDiskDataReadyListener listener, Integer key, Object arg) {
		this.url = url;
		this.type = type;
		this.listener = listener;
		this.key = key;
		this.arg = arg;
	}

	@Override
	public void run() {
		try {
			String text = new String(Files.readAllBytes(DataThreadNetwork.cacheFile(url).toPath()), "UTF-8");
			listener.onCacheReady(DataThreadNetwork.parse(type, text), url, type, key, arg);
		} catch (Exception e) {
			// A missing cache file also lands here, as the exception from readAllBytes.
			listener.onCacheError(e, url, type, key, arg);
		}
	}
}

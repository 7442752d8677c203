/*
 * Thread that GETs a URL through HttpClient and parses the body by type. It writes the raw text to
 * a file named by the URL's hash in the app's files folder, then calls onCacheReady only when
 * showOnDataReady is set. Any failure, including a null body, goes to onCacheError. cacheFile and
 * parse are shared with DataThreadDisk, so both threads agree on file name and result shape.
 */
package com.zalralor.cache;

import com.zalralor.constants.AppSections;
import com.zalralor.events.OnNetworkDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.models.DataRow;
import com.zalralor.models.RecentActivityModel;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a feed, keeps its text in the file that DataAccess.isOnDisk looks for, and reports it
 * parsed by type.
 */
public class DataThreadNetwork extends Thread {

	private final String url;
	private final String type;
	private final OnNetworkDataReadyListener listener;
	private final Integer key;
	private final boolean showOnDataReady;
	private final Object arg;

	public DataThreadNetwork(String url, String type, OnNetworkDataReadyListener listener, Integer key,
			boolean showOnDataReady, Object arg) {
		this.url = url;
		this.type = type;
		this.listener = listener;
		this.key = key;
		this.showOnDataReady = showOnDataReady;
		this.arg = arg;
	}

	@Override
	public void run() {
		try {
			String text = HttpClient.getInstance(AppContext.get()).makeHttpGetRequestGetString(url);
			// HttpClient returns null on any failure, so the null is turned into an exception that
			// reaches onCacheError.
			if (text == null) {
				throw new IOException("No data from " + url);
			}
			// Parsed before writing, so text that fails to parse is never stored.
			Object data = parse(type, text);
			FileOutputStream out = new FileOutputStream(cacheFile(url));
			out.write(text.getBytes("UTF-8"));
			// A failed write skips onCacheReady and reports an error even though the data parsed.
			out.close();
			// When false, only the file is refreshed; errors are still reported.
			if (showOnDataReady) {
				listener.onCacheReady(data, key, url, type, arg);
			}
		} catch (Exception e) {
			listener.onCacheError(e, key, url, type, arg);
		}
	}

	/**
	 * String.valueOf keeps the sign, so a URL hashing to -42 is stored as "-42".
	 */
	static File cacheFile(String url) {
		return new File(AppContext.get().getFilesDir(), String.valueOf(url.hashCode()));
	}

	/**
	 * RECENT_ACTIVITY gives a RecentActivityModel, MUSIC the playlist's rows, any other type the text.
	 */
	static Object parse(String type, String text) throws Exception {
		if (AppSections.RECENT_ACTIVITY.equals(type)) {
			return new RecentActivityModel(text);
		}
		if (AppSections.MUSIC.equals(type)) {
			JSONArray tracks = new JSONArray(text);
			List<DataRow> playlist = new ArrayList<DataRow>();
			for (int i = 0; i < tracks.length(); i++) {
				playlist.add(new DataRow(tracks.getJSONObject(i)));
			}
			return playlist;
		}
		return text;
	}
}

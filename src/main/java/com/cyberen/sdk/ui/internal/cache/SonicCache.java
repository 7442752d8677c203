/*
 * Singleton that downloads files named by content field values into the bundle folder, one file
 * per URL. downloadMultiple queues a SonicCacheWorker on a two-thread pool for each http or https
 * value that is neither on disk nor pending. onWorkerResult then drops the URL from the pending
 * set, and getCachedFile maps a URL to the same file name.
 */
package com.cyberen.sdk.ui.internal.cache;

import android.util.Log;

import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.internal.SonicUIInternal;
import com.cyberen.sdk.ui.internal.util.StorageUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps content's files (every http(s) field value) in the bundle folder for offline use.
 */
public class SonicCache {

	private static final String TAG = "SonicCache";
	private static final SonicCache INSTANCE = new SonicCache();

	private final ExecutorService pool = Executors.newFixedThreadPool(2);
	/**
	 * URLs queued and not yet reported back; add returning false keeps a URL still in flight from
	 * being queued twice.
	 */
	private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

	public static SonicCache get() {
		return INSTANCE;
	}

	public void downloadMultiple(List<SonicContent> contents) {
		try {
			String bundleDirectory = StorageUtil.getBundleDirectory(SonicUIInternal.getInternal().getContext());
			String tempDirectory = StorageUtil.getTempStorageDirectory(SonicUIInternal.getInternal().getContext());
			for (SonicContent content : contents) {
				for (String value : content.getFields().values()) {
					// matches must cover the whole string, so a value with text before the scheme
					// is not downloaded.
					if (value != null && value.matches("https?://.+")) {
						File file = getCacheFile(bundleDirectory, value);
						if (!file.exists() && pending.add(value)) {
							pool.execute(new SonicCacheWorker(this, value, file, tempDirectory));
						}
					}
				}
			}
		} catch (StorageUtil.StorageException e) {
			// A storage failure abandons the whole batch, including content not yet examined.
			Log.e(TAG, "Content not cached", e);
		}
	}

	/**
	 * The folder that the .zip cached in file unpacks into.
	 */
	public String getCacheArchivePath(File file) {
		return file.getAbsolutePath() + "_archive";
	}

	public void onWorkerResult(String url, File file, boolean success, Exception e) {
		pending.remove(url);
		Log.v(TAG, (success ? "Cached " : "Not cached ") + url + " in " + file);
	}

	/**
	 * The cached file of url, or null while it isn't cached.
	 */
	public File getCachedFile(String url) {
		try {
			File file = getCacheFile(StorageUtil.getBundleDirectory(SonicUIInternal.getInternal().getContext()), url);
			return file.exists() ? file : null;
		} catch (StorageUtil.StorageException e) {
			return null;
		}
	}

	private File getCacheFile(String bundleDirectory, String url) {
		// The name depends only on url.hashCode(): a hash of 255 gives "ff", and a hash of -1
		// gives "ffffffff".
		return new File(bundleDirectory, Integer.toHexString(url.hashCode()));
	}
}

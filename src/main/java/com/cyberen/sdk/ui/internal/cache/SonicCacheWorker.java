/*
 * Downloads one URL into a uniquely named temporary file in the cache directory. When the URL ends
 * in .zip, it unpacks the file into the cache's archive folder. It then copies the file to the
 * target and reports the outcome to the owning cache through onWorkerResult. The temporary file is
 * deleted on success and failure alike.
 */
package com.cyberen.sdk.ui.internal.cache;

import android.util.Log;

import com.cyberen.sdk.core.internal.helpers.ZipHelper;
import com.cyberen.sdk.core.internal.util.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

public class SonicCacheWorker implements Runnable {
	
	private static final String TAG = "SonicCacheWorker";
	private boolean mArchive;
	private String mURL;
	private File mFile;
	private SonicCache mCache;
	private String mCacheDir;

	protected SonicCacheWorker(SonicCache cache, String url, File file, String cacheDir) {
		mURL = url;
		mCache = cache;
		mFile = file;
		mCacheDir = cacheDir;
		// The check is case-sensitive, so a URL ending in .ZIP is copied without unpacking.
		mArchive = url.endsWith(".zip");
	}


	@Override
	public void run() {
		InputStream in = null;
		FileOutputStream out = null;
		File tempFile = null;
		try
		{
			tempFile = new File(mCacheDir + File.separator + ".temp_" + UUID.randomUUID());
			in = new URL(mURL).openConnection().getInputStream();
			byte data[] = new byte[1024*8];
			int count;
			// The output is opened before the first read, so an empty response still gives a file.
			out = new FileOutputStream(tempFile);
			while((count = in.read(data)) > -1)
			{
				out.write(data, 0, count);
			}
			
			// Both streams are closed before unpacking and copying so the temporary file is
			// complete; the finally block closes them again, ignoring errors.
			in.close();
			out.close();
			
			//If zip file, extract into the cache archive path
			if (mArchive) {
				String subFolder = mCache.getCacheArchivePath(mFile);				
				Log.v(TAG, "Unpacking " + mURL + " to " + subFolder);
				
				boolean extracted = ZipHelper.extractZipFile(tempFile, new File(subFolder), true, true);
				if (!extracted) {
					// Throwing sends a failed unpack to the catch block, which reports failure and
					// skips the copy.
					throw new IOException("Failed to unpack: " + mURL);
				}
			} 
			
			//Always copy the original file to a cache
			FileUtility.copyFile(tempFile, mFile);
			
			//Only after the file is copied call it done
			mCache.onWorkerResult(mURL, mFile, true, null);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to download file for cache url=" + mURL, e);
			mCache.onWorkerResult(mURL, mFile, false, e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {
				}
			}
			if (out != null) {
				try {					
					out.close();
				}
				catch (Exception e) {					
				}
			}
			
			if (tempFile != null) {
				tempFile.delete();
			}			
		}
	}
}

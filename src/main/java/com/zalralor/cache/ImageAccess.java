/*
 * Singleton that returns a Bitmap for a URL. If the file named by the URL's decimal hash is absent
 * under cache/images, the image is downloaded there first, and it is then decoded from that file;
 * any failure is logged and gives null.
 */
package com.zalralor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Images by url, downloaded once into a file cache and read from it afterwards.
 */
public class ImageAccess {

	public static final String TAG = ImageAccess.class.getName();
	private static final ImageAccess INSTANCE = new ImageAccess();

	public static ImageAccess getInstance() {
		return INSTANCE;
	}

	/**
	 * The image at url, or null when it can't be had.
	 */
	public Bitmap getImage(String url, Context context) {
		File folder = new File(context.getCacheDir(), "images");
		File file = new File(folder, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				folder.mkdirs();
				// The download goes to a temp file that is moved into place only once complete, so
				// a broken transfer never leaves a partial file under the final name.
				File temp = File.createTempFile("image", null, folder);
				try (InputStream in = new URL(url).openStream()) {
					Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
					Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					// After a successful move the temp file no longer exists and delete just
					// returns false; after a failure it removes the partial download.
					temp.delete();
				}
			}
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.build("No image from ", url, ": ", e.toString()));
			return null;
		}
	}
}

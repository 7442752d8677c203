package com.cyberen.sdk.ui.internal.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageFactory {

	private static final String TAG = "ImageFactory";
	
	private final static int IMAGE_MAX_SIZE=720;
	
	/**
	 * Create a bitmap from the file at the provided path, downsampled to fit maxSize.
	 * @param imageUri The path of the file containing the bitmap data.
	 * @param maxSize The maximum width or height before sampling is applied.
	 * @return The decoded bitmap, or null.
	 */
	public static Bitmap createCustomSizeFromPath(String imageUri, int maxSize) {
		Bitmap finalBitmap = null;

		try {
			Log.i(TAG, "max size="+maxSize); 
			// find the dimensions of the image.
			// decode will return null, but the dimensions will be in options
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageUri, options);
	
			// inSampleSize is kept a power of two because the decoder rounds other values down to
			// one.
			if (options.outHeight <= maxSize && options.outWidth <= maxSize) {
				options.inSampleSize = 1; //scale = 1
			} else {
	
				// Picks the power of two nearest the shrink ratio; 3000 px with maxSize 720 gives
				// log2(4.17)≈2.06, so 2, and a sample of 4 for a 750 px result. Rounding can leave
				// the result slightly larger than maxSize.
				int scaleByHeight = (int)Math.round(Math.log((double)maxSize / Math.max(options.outHeight, options.outWidth)) / Math.log(0.5));
				options.inSampleSize = (int)Math.pow(2, scaleByHeight);
			}
			
	
			// decode the file again but now sample it.
			options.inJustDecodeBounds = false;
			finalBitmap = BitmapFactory.decodeFile(imageUri, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalBitmap;
	}


	public static Bitmap createFromPath(String imageUri) {
		Bitmap finalBitmap = null;

		try {
			// find the dimensions of the image.
			// decode will return null, but the dimensions will be in options
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageUri, options);
	
			if (options.outHeight <= IMAGE_MAX_SIZE && options.outWidth <= IMAGE_MAX_SIZE) {
				options.inSampleSize = 1; //scale = 1
			} else {
	
				// Same sampling as createCustomSizeFromPath, with IMAGE_MAX_SIZE fixed at 720.
				int scaleByHeight = (int)Math.round(Math.log(IMAGE_MAX_SIZE / (double)Math.max(options.outHeight, options.outWidth)) / Math.log(0.5));
				options.inSampleSize = (int)Math.pow(2, scaleByHeight);
			}
	
			// decode the file again but now sample it.
			options.inJustDecodeBounds = false;
			finalBitmap = BitmapFactory.decodeFile(imageUri, options);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalBitmap;
	}
}

package com.cyberen.sdk.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyberen.sdk.ui.internal.cache.ImageFactory;
import com.cyberen.sdk.ui.internal.cache.SonicCache;

import java.io.File;

/**
 * Shows an image from the SDK's cache, or a default while it is not cached yet.
 */
public class SonicCacheImageView extends ImageView {

	public SonicCacheImageView(Context context) {
		super(context);
	}

	public SonicCacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void configure(String url, int defaultResId, Context context) {
		// Null means the file is not cached yet.
		File cached = SonicCache.get().getCachedFile(url);
		if (cached != null) {
			setImageBitmap(ImageFactory.createFromPath(cached.getAbsolutePath()));
		} else if (defaultResId != 0) {
			setImageResource(defaultResId);
		}
	}
}

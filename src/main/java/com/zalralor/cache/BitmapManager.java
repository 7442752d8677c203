/*
 * Loads bitmaps into ImageViews, first from an in-memory map of weak references and otherwise
 * through a job on a fixed pool of ten threads. Each job loads the image through ImageAccess,
 * optionally scales it and rounds its corners, caches the result and sends it to a Handler. That
 * Handler applies the bitmap only if the view's latest requested url in imageViews still matches
 * the job's url. A bounded list of outstanding jobs cancels the oldest when full. loadBitmap must
 * run on a thread with a Looper, because queueJob creates its Handler there.
 */
package com.zalralor.cache;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 *Multiple Image Fetching Thread
 */
public class BitmapManager {

	public static final String TAG = BitmapManager.class.getName();
	
	/**
	 * Values are weak references, so an entry can still be present after its bitmap has been
	 * reclaimed; readers must handle a null from get().
	 */
	private Map<String, WeakReference<Bitmap>> cache;
	private ExecutorService pool;
	/**
	 * Maps each view to the url it was last asked to show; weak keys let views be collected, and
	 * the map is how late results for an older url get ignored.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(
			new WeakHashMap<ImageView, String>());
	/**
	 * Newest job at the head, oldest at the tail, so eviction always removes the oldest.
	 */
	private LinkedList<Parameters> queue = new LinkedList<Parameters>();
	/**
	 * Maximum number of outstanding jobs; setQueueRestriction rejects values above 15 but accepts
	 * zero or negatives.
	 */
	private int queueRestriction = 15;

	public BitmapManager() {
		init();
	}

	private void init() {
		cache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
		pool = Executors.newFixedThreadPool(10);
	}

	public void destroy() {
		pool.shutdownNow();
		cache.clear();
		queue.clear();
		imageViews.clear();
	}
	
	/**
	 * Cancels, with interruption, only jobs still in the list; cached bitmaps and view tags are
	 * kept.
	 */
	public void cancelAllTasks() {
		for (Parameters params : queue) {
			params.task.cancel(true);
		}
		queue.clear();
	}
	
	public void clearCache() {
		cache.clear();
		imageViews.clear();
	}

	private Bitmap getBitmapFromCache(String url) {
		// Returns null both when the url was never cached and when its weak reference has been
		// cleared.
		return cache.containsKey(url) ? cache.get(url).get() : null;
	}
	
	public void setQueueRestriction(int queueRestriction) {
		if (queueRestriction > 15) {
			throw new RuntimeException("BitmapManager's queue restriction cannot be greater than 15");
		}
		this.queueRestriction = queueRestriction;
	}

	private void queueJob(final Parameters params) {
		// With a limit of 15 and 15 jobs pending, the tail job is removed and cancelled before the
		// new one goes to the head.
		if (queue.size() < queueRestriction) { //only keep an arbitrary number of outstanding asset requests queued
			queue.addFirst(params);
		} else {
			Parameters oldestJob = queue.removeLast();
			oldestJob.task.cancel(true);
			queue.addFirst(params);
		}

		// The Handler binds to the calling thread's Looper, so the view is updated on that thread
		// rather than on the pool thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				queue.remove(params);
				String tag = imageViews.get(params.imageView);
				if (tag != null) {					
					// If row view V was reused for url B while url A loaded, A's late result is
					// dropped here, but imageFinished still runs because V has a tag.
					if (tag.equals(params.url)) {
						BitmapManager.this.handleMessage(msg, params);
					}
					if (params.imageFinished != null) {
						params.imageFinished.run();
					}
				}
			}
		};

		Future<?> task = pool.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = getBitmap(params);
				Message message = Message.obtain();
				message.obj = bmp;
				handler.sendMessage(message);
			}
		});
		
		// The future is stored so that eviction and cancelAllTasks can cancel the job.
		params.task = task;
	}
	
	/**
	 * A null bitmap means the load failed and is only logged; visibility is still applied in both
	 * cases.
	 */
	private void handleMessage(Message message, Parameters params) {
		if (message.obj != null) {
			if (params.scaleType != null) {
				params.imageView.setScaleType(params.scaleType);
			}
			params.imageView.setImageBitmap((Bitmap) message.obj);
		} else {
			Logger.loge(BitmapManager.TAG, "fail " + params.url);
		}
		if (params.setImageVisible) {
			params.imageView.setVisibility(ImageView.VISIBLE);
		}
	}

	public void loadBitmap(Parameters params) {
		// The tag is recorded before the cache lookup, so a pending job for the view's previous
		// url is ignored when it finishes.
		imageViews.put(params.imageView, params.url);
		Bitmap bitmap = getBitmapFromCache(params.url);
		if (bitmap != null) {
			Logger.logv(TAG, "Item loaded from cache: " + params.url);
			if (params.scaleType != null) {
				params.imageView.setScaleType(params.scaleType);
			}
			params.imageView.setImageBitmap(bitmap);
			
			if (params.imageFinished != null) {
				params.imageFinished.run();
			}
			if (params.setImageVisible) {
				params.imageView.setVisibility(ImageView.VISIBLE);
			}
		} else {
			queueJob(params);
		}
	}

	private Bitmap getBitmap(Parameters params) {
		// Runs on a pool thread; everything after the load works through weak references, so any
		// step may see null.
		WeakReference<Bitmap> asIs = new WeakReference<Bitmap>(ImageAccess.getInstance().getImage(params.url, AppContext.get()));
		WeakReference<Bitmap> bitmap = asIs;
		
		// Scaling only happens when both sizes are positive; the default of -1,-1 keeps the image
		// as loaded. The source bitmap is recycled once a scaled copy other than itself exists.
		if (params.size.x > 0 && params.size.y > 0 && asIs.get() != null) {
			bitmap = new WeakReference<Bitmap>(Bitmap.createScaledBitmap(asIs.get(), 
					GraphicsHelper.getScaledSizeBasedOnDensity(params.size.x, AppContext.get()),
					GraphicsHelper.getScaledSizeBasedOnDensity(params.size.y, AppContext.get()), true));
			if (bitmap.get() != asIs.get()) asIs.get().recycle();
		} 
		
		// Float gives one radius for all corners, float[] per-corner radii; in either case only
		// the rounded copy is cached, not the scaled one.
		if (params.roundedCorner != null) {
			if (params.roundedCorner instanceof Float) {
				if (bitmap.get() != null) {
					WeakReference<Bitmap> bm = new WeakReference<Bitmap>(GraphicsHelper.getRoundedCornerBitmap(bitmap.get(), (Float) params.roundedCorner));
					if (bm.get() != null) {
						cache.put(params.url, bm);
					}
				}
			} else if ( params.roundedCorner instanceof float[] && bitmap.get() != null ) {
				WeakReference<Bitmap> bm = new WeakReference<Bitmap>(GraphicsHelper.getRoundedCornerBitmap(bitmap.get(), ((float[]) params.roundedCorner)));
				if (bm.get() != null) {
					cache.put(params.url, bm);
				}
			}
		}else if (bitmap.get() != null) {
			cache.put(params.url, new WeakReference<Bitmap>(bitmap.get()));
		}
		Logger.logv(TAG, "Item put into cache: " + params.url);
		// nothing is cached when the image could not be loaded
		WeakReference<Bitmap> cached = cache.get(params.url);
		// The result is read back through the cache's weak reference rather than taken from the
		// local variables.
		return cached != null ? cached.get() : null;
	}

	public static class Parameters {
		/**
		 * One Point instance is shared by every Parameters that keeps the default size, so it
		 * should not be mutated in place.
		 */
		private static final Point DEFAULT_SIZE = new Point(-1, -1);

		public String url;
		public ImageView imageView;
		public Point size = DEFAULT_SIZE;
		public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
		public boolean setImageVisible = true;
		public Future<?> task;
		public Runnable imageFinished;
		/**
		 * Declared as Object; getBitmap only acts on a Float or a float[].
		 */
		public Object roundedCorner;

		public Parameters(String url, ImageView imageView) {
			super();
			this.url = url;
			this.imageView = imageView;
		}
	}
}

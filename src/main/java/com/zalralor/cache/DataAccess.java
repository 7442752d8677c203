/*
 * Fetches data for a url either from a file in the app's files directory or from the network, on
 * worker threads, and reports it to a listener stored under the url's hashCode. A low-priority
 * monitor thread watches for a timeout and reports an error if no result arrives in time. getData
 * keeps the current request's state in instance fields, so each instance tracks one request at a
 * time, and getInstance creates a fresh instance on every call. A disk hit without an arg is
 * followed by a network refresh, and a disk error retries from the network with TIMEOUT_EXT.
 * Listeners are removed after their first result, error or timeout.
 */
package com.zalralor.cache;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.events.OnDiskDataReadyListener;
import com.zalralor.events.OnNetworkDataReadyListener;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Handles getting a feed and a timeout.
 */
public class DataAccess {
	
	/* ========================================
	 * constants
	 * ======================================== */
	
	public static final String TAG = DataAccess.class.getName();
	/**
	 * All timeouts are milliseconds: 30*1000 is 30 seconds and 5*60*1000 is five minutes.
	 */
	public static final int DEFAULT_TIMEOUT = 30*1000;
	public static final int MINIMUM_TIMEOUT = 5*1000;
	public static final int TIMEOUT_EXT	= 60*1000;
	public static final int BACKGROUND_TIMEOUT = 5*60*1000;
	
	/**
	 * Bound to the main Looper, so the toasts and the disk-error retry posted here run on the UI
	 * thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	
	/* /////////////////////////////////////////////////////////////////////////////////////////////////////
	 * fields ///////////////////////////////////////////////////////////////////////////////////////////// 
	 */
	private Hashtable<Integer, Thread> runningNetworkThreads;
	/**
	 * Both thread tables are keyed by url hashCode; a key stays registered until its cache
	 * listener removes it or the monitor drops a timed-out network thread.
	 */
	private Hashtable<Integer, Thread> runningDiskThreads;
	/**
	 * One listener per key; a later getData for the same key replaces the earlier listener.
	 */
	private HashMap<Integer, OnDataReadyListener> listeners;
	private Thread monitorThread;
	/**
	 * Volatile because it is written by the calling thread and callbacks and read in the monitor
	 * loop.
	 */
	private volatile boolean shouldMonitor;
	/**
	 * The fields from here to marg describe the current request; each getData call overwrites
	 * them, and the monitor reads them.
	 */
	private Integer mkey;
	private String murl;
	private long start;
	private long duration;
	private long timeout;
	private String mtype;
	
	private Object marg;
	
	private boolean isNetworkCall;
	
	private boolean suspendTimeoutNotifications;
	
	/* /////////////////////////////////////////////////////////////////////////////////////////////////////
	 * constructors  ////////////////////////////////////////////////////////////////////////////////////// 
	 */
	private DataAccess(){
		init();
	}
		
	/* /////////////////////////////////////////////////////////////////////////////////////////////////////
	 * initialization /////////////////////////////////////////////////////////////////////////////////// 
	 */
	private void init(){
		runningNetworkThreads = new Hashtable<Integer, Thread>();
		runningDiskThreads = new Hashtable<Integer, Thread>();
		listeners = new HashMap<Integer, OnDataReadyListener>();
		if (handler == null){
			handler = new Handler();
		}
	}
	
	public static boolean isOnDisk(String url) {
		// The disk copy is named by the url's decimal hashCode, e.g. a url with hashCode 42 maps
		// to <filesDir>/42.
		String filename = String.valueOf(url.hashCode());
		String absolutePath = AppContext.get().getFilesDir().getAbsolutePath();
		String fullFilePath = StringHelper.build(absolutePath, "/", filename);
		File f = new File(fullFilePath);
		
		return f.exists();
	}
	
	/* /////////////////////////////////////////////////////////////////////////////////////////////////////
	 * public operations ///////////////////////////////////////////////////////////////////////////// 
	 */
	public static DataAccess getInstance(){
		return new DataAccess();
	}
	
	/**
	 * Two urls with the same hashCode share the key, and therefore the listener and the thread
	 * entries.
	 */
	public synchronized void getData(
			String url, boolean isFreshCopy, String type, OnDataReadyListener listener, long timeoutMs, Object arg){
		this.timeout = timeoutMs;
		mtype = type;
		murl = url;
		mkey = this.murl.hashCode();
		marg = arg;
		
		addListener(mkey, listener);
		
		shouldMonitor = true;
		start = System.currentTimeMillis();
		// The monitor starts before any fetch, so the timeout counts from this point.
		monitorThread = ThreadFactory.newThread(monitor, StringHelper.build(TAG, ".getFeed(): monitor->", type));
		monitorThread.setPriority(Thread.MIN_PRIORITY);
		monitorThread.start();
		
		boolean isOnDisk = isOnDisk(this.murl);
		// Cases: on disk and not fresh reads from disk. Otherwise, with the network down, a toast
		// appears only if there is no disk copy; a fresh request then fails at once, while a
		// non-fresh one still starts the network thread.
		if (isOnDisk && !isFreshCopy){
			isNetworkCall = false;
			startDiskThread(this.murl, this.mtype, this.mkey, arg);
		} else {
			if(!Utils.isNetworkUp()) {
				if (!isOnDisk) {
					showNoNetworkMessage();
				}
				if (isFreshCopy) {
					callListenerOnDataError(mkey, new Exception("### NO NETWORK ###"), mtype, arg, true);
					shouldMonitor = false;
					return;
				}
			}
			isNetworkCall = true;
			int priority = Thread.MAX_PRIORITY;
			// Requests carrying an arg run at the lowest thread priority, others at the highest.
			if (arg != null) {
				priority = Thread.MIN_PRIORITY;
			}
			// showOnDataReady is true for direct network requests; the refresh started after a
			// disk read passes false.
			startNetworkThread(this.murl, this.mtype, this.mkey, true, arg, priority);
		}
	}
	
	public synchronized void getData(String url, 
			boolean isFreshCopy, String type, OnDataReadyListener listener, long timeoutMs) {
		getData(url, isFreshCopy, type, listener, timeoutMs, null);
	}
	
	public synchronized void getData(String url, boolean isFreshCopy,
			String type, OnDataReadyListener listener) {		
		getData(url, isFreshCopy, type, listener, DEFAULT_TIMEOUT);		
	}
	
	private void showNoNetworkMessage() {		
				
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				// Posted through the main handler because toasts must be shown from the UI thread.
				MoroToast.makeText(R.string.no_network_connectivity, Toast.LENGTH_SHORT);
			}
		});
	}
	
	public void setSuspendTimeoutNotifications(boolean suspendTimeout) {
		suspendTimeoutNotifications = suspendTimeout;		
	}
	
	/* /////////////////////////////////////////////////////////////////////////////////////////////////////
	 * operations /////////////////////////////////////////////////////////////////////////////////////// 
	 */	
	private void startDiskThread(String url, String type, Integer key, Object arg){
		// The first request for a key creates a DataThreadDisk that reports to OnDiskCacheListener
		// and registers it until that listener removes it.
		if (!runningDiskThreads.containsKey(key)){
			DataThreadDisk thread = ThreadFactory.newThreadDisk(url, 
					type, new OnDiskCacheListener(), key, arg);
			if (arg == null) {
				thread.setPriority(Thread.MAX_PRIORITY);
			} else {
				thread.setPriority(Thread.MIN_PRIORITY);
			}
			runningDiskThreads.put(key, thread);
			thread.start();
		}
		else {
			// If a thread for this key is still registered, its run method runs again on a new
			// thread, so the caller is never blocked.
			new Thread(runningDiskThreads.get(key)).start();
		}
	}
	
	private void startNetworkThread(String url, String type, Integer key, boolean showOnDataReady, Object arg, int priority){
		if (!runningNetworkThreads.containsKey(key)){
			DataThreadNetwork thread = ThreadFactory.newThreadNetwork(url, 
					type, new OnNetworkCacheListener(), key, showOnDataReady, arg);
			thread.setPriority(priority);
			runningNetworkThreads.put(key, thread);
			thread.start();
		}
		else {
			// As with disk threads, the registered thread's run method is executed again on a new
			// Thread.
			new Thread(runningNetworkThreads.get(key)).start();
		}
	}

	private void addListener(Integer key, OnDataReadyListener listener) {
		if (listeners.containsKey(key)){
			listeners.remove(key);
		}
		listeners.put(key, listener);
	}

	private synchronized void callListenerOnDataError(Integer key, 
			Exception ex, String type, Object arg, boolean removeListener) {
		
		// The listener receives every matching overload: the one- and two-argument forms always,
		// and the three-argument form only when arg is non-null.
		OnDataReadyListener listener = listeners.get(key);		
		if (listener!=null)
		{		
			listener.onDataError(ex);
			listener.onDataError(ex, type);
			if (arg != null) {
				listener.onDataError(ex, type, arg);
			}
			
			if (removeListener) {
				listeners.remove(key);
			}
		}
		// Runs even when no listener was found; monitorThread is set by getData before any
		// callback can arrive.
		shouldMonitor = false;
		monitorThread.interrupt();
	}
	
	/**
	 * Same delivery pattern as callListenerOnDataError, with onDataReady.
	 */
	private synchronized void callListenerOnDataReady(Integer key, Object data, String type, Object arg, boolean removeListener) {			
				
		OnDataReadyListener listener = listeners.get(key);		
		
		if (listener != null)
		{	
			
			listener.onDataReady(data);
			listener.onDataReady(data, type);
			if (arg != null) {			
				listener.onDataReady(data, type, arg);
			}
			
			if (removeListener) {
				listeners.remove(key);
			}
		}
		
		shouldMonitor = false;
		monitorThread.interrupt();
	}


	/* /////////////////////////////////////////////////////////////////////////////////////////////////////
	 * runnables /////////////////////////////////////////////////////////////////////////////////////// 
	 */	
	private Runnable networkTimeout = new Runnable() {
		
		@Override
		public void run() {
			// The message names a network timeout when the current request went to the network,
			// otherwise a disk timeout.
			int resId = R.string.disk_timeout;
			if (isNetworkCall) {
				resId = R.string.network_timeout;
			}
			MoroToast.makeText(resId, Toast.LENGTH_SHORT);
		}
	};
	
	private Runnable monitor = new Runnable(){
		
		@Override
		public void run() {
			// The loop checks and then sleeps 3000 ms, so a timeout is noticed late: with a 30000
			// ms timeout, checks run at about 0, 3000, … 30000 (not yet greater), and the error
			// fires at about 33000.
			while(shouldMonitor && !monitorThread.isInterrupted()){
				duration  = System.currentTimeMillis() - start;				
				// The error is sent only while a listener is still registered, meaning no result
				// or error has been delivered yet.
				if (duration > timeout && listeners.containsKey(mkey)){
					Logger.loge(TAG, StringHelper.build("TIMEOUT: occurred for url -> ", murl));
					DataAccess.this.callListenerOnDataError(mkey, new Exception(), mtype, marg, true);					
					shouldMonitor = false;
					
					//Tell the user
					if (!suspendTimeoutNotifications) {
						handler.post(networkTimeout);
					}
										
					monitorThread.interrupt();
					
					//Stop the thread
					Thread thread = runningNetworkThreads.get(mkey);
					if (thread != null) {
						thread.interrupt();
						System.gc();
						runningNetworkThreads.remove(mkey);
					}						
				}
				else if (!listeners.containsKey(mkey)) {
					// The listener is gone, so a result was already delivered and the monitor ends
					// itself.
					monitorThread.interrupt();
				}
				Utils.sleep(3000);
			}
			monitorThread.interrupt();
		}
	};
		
	/* /////////////////////////////////////////////////////////////////////////////////////////////////////
	 * private classes ///////////////////////////////////////////////////////////////////////////////////////// 
	 */	
	private class OnNetworkCacheListener implements OnNetworkDataReadyListener{
		
		@Override
		public void onCacheReady(Object data, Integer key, String url, String type, Object arg) {
			// Notifies the listener, removes it, and then forgets the thread so the next request
			// for the key creates a new one; the logged duration is the monitor's last sample, not
			// an exact time.
			DataAccess.this.callListenerOnDataReady(key, data, type, arg, true);
			Logger.logi(TAG, StringHelper.build("Transaction Duration (Network-Data): ", String.valueOf(duration), "ms -> ", murl));
			runningNetworkThreads.remove(key);
		}

		@Override
		public void onCacheError(Exception ex, Integer key, String url, String type, Object arg) {
			DataAccess.this.callListenerOnDataError(key, ex, type, arg, true);
			Logger.logi(TAG, StringHelper.build("Transaction Duration (Network-Data): ", String.valueOf(duration), "ms -> ", murl));
			runningNetworkThreads.remove(key);
		}
	}
	
	private class OnDiskCacheListener implements OnDiskDataReadyListener{
		
		@Override
		public void onCacheReady(Object data, String url, String type, Integer key, Object arg) {
			// The refresh started below finds no listener for the key, since it was just removed,
			// unless a newer getData has registered one.
			DataAccess.this.callListenerOnDataReady(key, data, type, arg, true);
			runningDiskThreads.remove(key);
			Logger.logi(TAG, StringHelper.build("Transaction Duration (Disk-Data): ", String.valueOf(duration), "ms -> ", murl));
			if (arg == null) {
				startNetworkThread(url, type, key, false, arg, Thread.NORM_PRIORITY);
			}
		}

		@Override
		public void onCacheError(Exception ex, final String url, final String type, final Integer key, final Object arg) {
			// The listener is kept here, unlike on success, so the retry below can pass it on.
			runningDiskThreads.remove(key);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					// A disk read error retries with a fresh network copy and the longer timeout,
					// reusing the listener still registered for the key and the request's arg.
					DataAccess.this.getData(url, true, type, DataAccess.this.listeners.get(key), TIMEOUT_EXT, arg);					
				}
			});			
		}
	}
	
	/* /////////////////////////////////////////////////////////////////////////////////////////////////////
	 * utils ///////////////////////////////////////////////////////////////////////////////////////// 
	 */	
	public void clearCache() {
		// Deletes every entry in the app's files directory and then the directory; File.delete
		// removes only files and empty directories, so non-empty subdirectories, and then the
		// directory itself, stay.
		String filePath = AppContext.get().getFilesDir().getAbsolutePath();
		File directory = new File(filePath);
		
		if(directory.isDirectory()) { 
			String[] children = directory.list();
			
			if(children != null && children.length > 0) {				
				for (String element : children) {					
					File fileToDelete = new File(filePath + "/" + element);					
					fileToDelete.delete(); 
				} 
			}
			directory.delete();			
		}
		System.gc();	
	}
}

/*
 * Robolectric tests that drive DataAccess and BitmapManager against a ContentServer started for
 * each test over a temporary folder. They check that a feed comes from the network and then from
 * disk with a background refresh, that offline and timed-out requests report errors and toasts,
 * that an unreadable disk copy is fetched again, and that a second request for a pending URL
 * returns at once. They also check that images load off the main thread, are reused from memory,
 * and are scaled or rounded. Result records the callbacks from worker threads, and Await.until
 * polls it until the expected value appears.
 */
package com.zalralor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zalralor.Await;
import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Every URL is built on this base, so the tests need the server from setUp to answer here.
	 */
	private static final String BASE = "http://localhost:8089/";

	/**
	 * The folder is fresh for each test, so a file rewritten by one test never reaches another.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private ContentServer server;
	private Context app;

	/** Keeps what a request reported. */
	static class Result implements OnDataReadyListener {
		/**
		 * These fields are volatile because callbacks write them on worker threads while the test
		 * thread polls them in Await.until.
		 */
		volatile Object data;
		volatile Exception error;
		volatile Object arg;

		public void onDataReady(Object data) { this.data = data; }
		/**
		 * Only the one-argument data overload, the three-argument overload (arg only) and the
		 * one-argument error overload record anything, so each wait passes only when that overload
		 * ran.
		 */
		public void onDataReady(Object data, String type) { }
		public void onDataReady(Object data, String type, Object arg) { this.arg = arg; }
		public void onDataError(Exception e) { error = e; }
		public void onDataError(Exception e, String type) { }
		public void onDataError(Exception e, String type, Object arg) { }
	}

	@Before
	public void setUp() throws Exception {
		Files.write(new File(data.getRoot(), "feed.txt").toPath(), "first".getBytes());
		// The icon is copied from the server's default data so that image tests can load it from
		// the same folder.
		Files.copy(new File(ContentServer.DEFAULT_DATA, "images/icon.png").toPath(), new File(data.getRoot(), "icon.png").toPath());
		server = new ContentServer(data.getRoot());
		app = RuntimeEnvironment.getApplication();
		AppContext.set(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void goOffline() {
		// With no active network info, the app sees no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void aFeedComesFromTheNetworkThenFromDiskAndIsRefreshed() throws Exception {
		String url = BASE + "feed.txt";
		Result fresh = new Result();
		// Passing true asks for a fresh network copy, which must also be written to disk.
		DataAccess.getInstance().getData(url, true, "text", fresh);
		Await.until("the feed", () -> fresh.data != null);
		assertEquals("first", fresh.data);
		assertTrue(DataAccess.isOnDisk(url));

		// The server file changes to "second" so that the disk copy ("first") and a new network
		// copy can be told apart.
		Files.write(new File(data.getRoot(), "feed.txt").toPath(), "second".getBytes());
		Result cached = new Result();
		// Passing false is answered from disk first, and the disk copy is then refreshed from the
		// network in the background.
		DataAccess.getInstance().getData(url, false, "text", cached);
		Await.until("the disk copy", () -> cached.data != null);
		assertEquals("first", cached.data);
		// The disk copy is named by the URL's hashCode, so a negative hash gives a name with a
		// leading minus sign.
		File onDisk = new File(app.getFilesDir(), String.valueOf(url.hashCode()));
		Await.until("the refreshed disk copy", () -> new String(readQuietly(onDisk)).equals("second"));
	}

	/**
	 * A missing or half-written file reads as empty, so the polling only retries and never throws.
	 */
	private static byte[] readQuietly(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	@Test
	public void withoutNetworkAFreshCopyFailsAtOnce() {
		goOffline();
		Result result = new Result();
		DataAccess.getInstance().getData(BASE + "never-fetched.txt", true, "text", result);
		// The error is checked without waiting, so the offline failure must be reported before
		// getData returns.
		assertEquals("### NO NETWORK ###", result.error.getMessage());
		// The toast is posted to the main looper, so it appears only after the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRequestThatOutlastsItsTimeoutReportsAnError() throws Exception {
		// The socket takes connections (backlog 1) but never answers, so the request hangs until
		// its 100 ms timeout. Port 0 picks a free port.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Result result = new Result();
			DataAccess.getInstance().getData("http://localhost:" + silent.getLocalPort() + "/slow", true, "text", result, 100);
			Await.until("the timeout", () -> result.error != null);
			assertNull(result.data);
			Await.until("the timeout toast", () -> "The server took too long to answer".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void aBackgroundRequestWithAnUnreadableDiskCopyIsRetriedWithItsArg() throws Exception {
		String url = BASE + "list.json";
		Files.write(new File(data.getRoot(), "list.json").toPath(), "[]".getBytes());
		// The disk copy under the hashed name is not a list, while the server holds a valid "[]".
		// A non-fresh MUSIC request must therefore fall back to the network and hand "background"
		// to the three-argument callback.
		Files.write(new File(app.getFilesDir(), String.valueOf(url.hashCode())).toPath(), "not a list".getBytes());
		Result result = new Result();
		DataAccess.getInstance().getData(url, false, AppSections.MUSIC, result, DataAccess.DEFAULT_TIMEOUT, "background");
		Await.until("the network copy", () -> result.arg != null);
		assertEquals("background", result.arg);
	}

	@Test
	public void aSecondRequestForAKeyStillLoadingDoesNotBlockItsCaller() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://localhost:" + silent.getLocalPort() + "/slow";
			DataAccess access = DataAccess.getInstance();
			// The first request hangs on the silent socket and keeps this URL loading.
			access.getData(url, true, "text", new Result());
			Thread second = new Thread(() -> access.getData(url, true, "text", new Result()));
			second.start();
			// join waits at most 2 s. If the thread is still alive afterwards, the second getData
			// was blocked behind the first.
			second.join(2000);
			assertFalse(second.isAlive());
		}
	}

	private ImageView load(BitmapManager manager, String url, Point size, Object corner, Runnable finished) {
		ImageView view = new ImageView(app);
		// The view starts GONE so that the tests can see the loader make it VISIBLE.
		view.setVisibility(View.GONE);
		BitmapManager.Parameters params = new BitmapManager.Parameters(url, view);
		// A null size leaves the default in Parameters.
		if (size != null) {
			params.size = size;
		}
		params.roundedCorner = corner;
		params.imageFinished = finished;
		manager.loadBitmap(params);
		return view;
	}

	private static Bitmap bitmap(ImageView view) {
		// This returns null until the loader sets a BitmapDrawable.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	@Test
	public void anImageIsLoadedOffTheMainThreadAndThenFromMemory() {
		BitmapManager manager = new BitmapManager();
		ImageView first = load(manager, BASE + "icon.png", null, null, null);
		// No bitmap exists right after loadBitmap, which shows the decoding runs off the calling
		// thread.
		assertNull(bitmap(first));
		Await.until("the image", () -> bitmap(first) != null);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(32, bitmap(first).getWidth());
		ImageView second = load(manager, BASE + "icon.png", null, null, null);
		// The same Bitmap instance, not just an equal one, proves the second load came from
		// memory.
		assertSame(bitmap(first), bitmap(second));
	}

	@Test
	public void sizeAndRoundedCornersApply() {
		BitmapManager manager = new BitmapManager();
		// The query strings make the URLs distinct, so each load is a separate cache entry and not
		// a memory hit.
		ImageView scaled = load(manager, BASE + "icon.png?scaled", new Point(10, 20), null, null);
		ImageView rounded = load(manager, BASE + "icon.png?rounded", null, 12f, null);
		Await.until("both images", () -> bitmap(scaled) != null && bitmap(rounded) != null);
		assertEquals(10, bitmap(scaled).getWidth());
		assertEquals(20, bitmap(scaled).getHeight());
		// Robolectric's legacy canvas records what is drawn: the rounded path, then the image in it.
		assertTrue(shadowOf(bitmap(rounded)).getDescription().matches("(?s)Bitmap \\(32 x 32\\)\nPath.*\nBitmap for .*"));
	}

	@Test
	public void aViewReboundToAnotherUrlDoesNotGetTheFirstImage() {
		BitmapManager manager = new BitmapManager();
		AtomicInteger finished = new AtomicInteger();
		// The view is bound to one URL and then rebound to a missing one. Both loads must call
		// imageFinished, and the view must end with no drawable.
		ImageView view = load(manager, BASE + "icon.png?first", null, null, finished::incrementAndGet);
		BitmapManager.Parameters rebound = new BitmapManager.Parameters(BASE + "missing.png", view);
		rebound.imageFinished = finished::incrementAndGet;
		manager.loadBitmap(rebound);
		Await.until("both loads", () -> finished.get() == 2);
		assertNull(view.getDrawable());
		// The test also expects setQueueRestriction(16) to throw a RuntimeException.
		assertThrows(RuntimeException.class, () -> manager.setQueueRestriction(16));
	}
}

/*
 * Robolectric tests of the SDK's user-interface layer, run inside the app's Main activity. hear
 * hands the SDK a guid with activations built by content. Each test then checks the effects
 * through shadows: toasts, started activities and services, alarms, notifications, the navigator
 * list, storage checks, downloads into the cache and image sampling. setUp posts a notification
 * and starts Main before every test. The cache test serves files from a TemporaryFolder through a
 * local ContentServer.
 */
package com.cyberen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.activities.SonicContentNavigatorActivity;
import com.cyberen.sdk.ui.activities.SonicContentVideoPlayerActivity;
import com.cyberen.sdk.ui.activities.SonicContentWebViewActivity;
import com.cyberen.sdk.ui.internal.SonicResources;
import com.cyberen.sdk.ui.internal.SonicUIInternal;
import com.cyberen.sdk.ui.internal.cache.ImageFactory;
import com.cyberen.sdk.ui.internal.cache.SonicCache;
import com.cyberen.sdk.ui.internal.util.StorageUtil;
import com.cyberen.sdk.ui.views.SonicCacheImageView;
import com.zalralor.Await;
import com.zalralor.app_3280.Main;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SonicUITest {

	/**
	 * The base of the URLs that the local ContentServer serves in the cache test.
	 */
	private static final String BASE = "http://localhost:8089/";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private Application app;
	private NotificationManager notifications;
	private ActivityController<Main> main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted before Main starts, so the first test can show that startup clears it.
		notifications.notify(1, new Notification.Builder(app).setSmallIcon(R.drawable.icon).build());
		// setup() drives Main through create, start and resume, which leaves it in the foreground.
		main = Robolectric.buildActivity(Main.class).setup();
	}

	private static SonicContent content(long id, String type, long showTime, String... fields) {
		Map<String, String> values = new HashMap<String, String>();
		// Fields come in key, value pairs: ("a", "b", "c", "d") gives {a=b, c=d}. An odd count
		// throws ArrayIndexOutOfBoundsException at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			values.put(fields[i], fields[i + 1]);
		}
		return new SonicContent(id, type, "content " + id, showTime, values);
	}

	/** The microphone hears guid and the SDK's server answers with contents. */
	private static void hear(String guid, SonicContent... contents) {
		List<SonicActivation> activations = new ArrayList<SonicActivation>();
		for (SonicContent content : contents) {
			activations.add(new SonicActivation(content));
		}
		Sonic.get().hearCode(guid, activations);
	}

	private Intent started(Class<?> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity consumes the intent. A null intent is compared as a null class
		// name, so the assert fails showing the expected name rather than throwing a
		// NullPointerException.
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void startListensAfterClearingNotificationsAndShutdownStopsIt() {
		// Startup has cleared the notification posted in setUp.
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(SonicUIInternal.getInternal().inForeground());
		hear("start-1", content(101, "URLCONTENT", 0));
		assertEquals("Signal heard", ShadowToast.getTextOfLatestToast());

		// Once Main is destroyed, the SDK is out of the foreground. A heard signal then stores
		// nothing, and showContent neither toasts nor starts an activity.
		main.pause().stop().destroy();
		assertFalse(SonicUIInternal.getInternal().inForeground());
		int toasts = ShadowToast.shownToastCount();
		hear("start-2", content(102, "URLCONTENT", 0));
		assertNull(Sonic.get().getContent(102));
		SonicUI.get().showContent(101);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aGuidHeardTwiceInARowIsRefusedTheSecondTime() {
		hear("twice", content(201, "URLCONTENT", 0));
		int toasts = ShadowToast.shownToastCount();
		// The repeated guid adds exactly one toast, and its content is not stored. A different
		// guid afterwards is accepted again.
		hear("twice", content(202, "URLCONTENT", 0));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertNull(Sonic.get().getContent(202));
		hear("once", content(203, "URLCONTENT", 0));
		assertEquals(203, Sonic.get().getContent(203).getId());
	}

	@Test
	public void autoEngagedContentOpensItsViewerOnce() {
		// Auto-engaged URL content starts the web viewer, with its id as an extra.
		hear("web", content(301, "URLCONTENT", 0, "autoEngage", "true"));
		assertEquals(301, started(SonicContentWebViewActivity.class).getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 0));
		hear("video", content(302, "AUTO_ENGAGE_VIDEO", 0, "autoEngage", "true"));
		started(SonicContentVideoPlayerActivity.class);
		// Content 302 heard again under another guid opens nothing, and neither does content with
		// autoEngage false. The null check below covers both cases.
		hear("video-again", content(302, "AUTO_ENGAGE_VIDEO", 0, "autoEngage", "true"));
		hear("not-auto", content(303, "URLCONTENT", 0, "autoEngage", "false"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void delayedContentIsNotifiedOnceItsTimeHasCome() throws Exception {
		// Set half a second ahead, so the content must wait for an alarm.
		long showTime = System.currentTimeMillis() + 500;
		hear("later", content(401, "URLCONTENT", showTime, "listTitle", "Later", "listSubtitle", "Soon"));
		Intent start = shadowOf(app).getNextStartedService();
		// Robolectric records started services but does not run them, so the test builds the
		// service from the captured intent and delivers the start itself.
		ServiceController<SonicUIService> service = Robolectric.buildService(SonicUIService.class, start).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm is set for exactly the show time, and no notification exists yet.
		assertEquals(showTime, alarm.getTriggerAtMs());
		assertNull(shadowOf(notifications).getNotification(12345678 + 401));

		// Await sleeps in real time, so the wall clock passes showTime before the alarm's intent
		// is sent. That intent starts the service again, and the start is delivered as the second
		// startCommand.
		Await.until("the show time", () -> System.currentTimeMillis() > showTime);
		alarm.operation.send();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// The notification's id is the content id plus a fixed offset.
		Notification notification = shadowOf(notifications).getNotification(12345678 + 401);
		assertEquals("Later", shadowOf(notification).getContentTitle());
		assertEquals("Soon", shadowOf(notification).getContentText());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		// Tapping a URL content's notification opens the web viewer.
		notification.contentIntent.send();
		started(SonicContentWebViewActivity.class);

		// An image content's notification opens the navigator instead, carrying the content id.
		SonicUIInternal.getInternal().createNotification(content(402, "IMAGECONTENT", 0));
		shadowOf(notifications).getNotification(12345678 + 402).contentIntent.send();
		assertEquals(402, started(SonicContentNavigatorActivity.class).getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 0));
	}

	@Test
	public void aNearlyFullVolumeIsNoStorage() {
		// registerStats takes the total, free and available block counts. With 10 blocks free out
		// of 1,000,000, getBundleDirectory throws StorageException.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 10, 10);
		assertThrows(StorageUtil.StorageException.class, () -> StorageUtil.getBundleDirectory(app));
	}

	@Test
	public void unknownContentShowsAToastAndNotificationsCanBeCancelled() {
		SonicUI.get().showContent(999999);
		assertEquals("No content for activation", ShadowToast.getTextOfLatestToast());
		notifications.notify(2, new Notification.Builder(app).setSmallIcon(R.drawable.icon).build());
		SonicUI.get().cancelNotifications();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void theNavigatorListsActiveContentAndOpensATappedOne() {
		// listBackgroundColor "FF0000" is expected below as Color.RED on the title's background.
		hear("nav", content(501, "VIDEOCONTENT", 0, "listTitle", "Five", "listSubtitle", "Sub", "listBackgroundColor", "FF0000"));
		SonicUI.get().showContentNavigator();
		Intent intent = started(SonicContentNavigatorActivity.class);
		SonicContentNavigatorActivity navigator = Robolectric.buildActivity(SonicContentNavigatorActivity.class, intent).setup().get();
		ListView list = (ListView) ((ViewGroup) navigator.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Sonic.get().getAllActiveContent().size(), list.getAdapter().getCount());
		int position = 0;
		// Rows are found by item id because other active content may come first. If 501 were
		// missing, the loop would run past the end and throw.
		while (list.getAdapter().getItemId(position) != 501) {
			position++;
		}
		View row = list.getAdapter().getView(position, null, list);
		TextView title = row.findViewById(R.id.sonic_content_list_title);
		assertEquals("Five", title.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) title.getBackground()).getColor());
		assertEquals("Sub", ((TextView) row.findViewById(R.id.sonic_content_list_description)).getText().toString());
		assertNotNull(((SonicCacheImageView) row.findViewById(R.id.sonic_content_list_background_image)).getDrawable());
		// Clicking the row with id 501 opens the video player, matching its VIDEOCONTENT type.
		list.performItemClick(row, position, 501);
		started(SonicContentVideoPlayerActivity.class);

		// Asking for a resource name that does not exist throws, and the message names that
		// resource.
		IllegalStateException missing = assertThrows(IllegalStateException.class,
				() -> new SonicResources(R.class).confirmResourcesExist("sonic_content_list_title", "missing_row"));
		assertTrue(missing.getMessage().contains("missing_row"));
	}

	@Test
	public void deliveredContentIsCachedOfflineAndABundleUnpacked() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		int blocks = (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		// Registers free and available space equal to the host's usable space, so the storage
		// check that fails in the nearly-full test passes here.
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", data.newFile("icon.png"));
		// try-with-resources closes the zip, which writes its central directory, before the server
		// serves the file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(data.newFile("bundle.zip")))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write("<p>bundle</p>".getBytes());
		}
		ContentServer server = new ContentServer(data.getRoot());
		try {
			// Three URLs: an image and a bundle that exist in the folder, and missing.png, which
			// does not.
			hear("cache", content(601, "URLCONTENT", 0, "listBgImage", BASE + "icon.png",
					"bundle", BASE + "bundle.zip", "missing", BASE + "missing.png"));
			// Waits until both files are cached and the cache has logged the missing one. The
			// finally block stops the server even after a timeout.
			Await.until("the downloads", () -> SonicCache.get().getCachedFile(BASE + "icon.png") != null
					&& SonicCache.get().getCachedFile(BASE + "bundle.zip") != null
					&& ShadowLog.getLogsForTag("SonicCache").stream().anyMatch(log -> log.msg.startsWith("Not cached " + BASE + "missing.png")));
		} finally {
			server.stop();
		}
		File bundle = SonicCache.get().getCachedFile(BASE + "bundle.zip");
		// The bundle is stored in the bundle directory on external storage.
		assertEquals(StorageUtil.getBundleDirectory(app), bundle.getParent());
		assertTrue(bundle.getParent().startsWith(storage.getAbsolutePath()));
		// The archive is unpacked under the path that getCacheArchivePath gives, so index.html
		// exists there.
		assertTrue(new File(SonicCache.get().getCacheArchivePath(bundle), "index.html").isFile());
		// The failed download leaves no cache entry, and nothing remains in the temp directory.
		assertNull(SonicCache.get().getCachedFile(BASE + "missing.png"));
		assertEquals(0, new File(StorageUtil.getTempStorageDirectory(app)).list().length);

		SonicCacheImageView image = new SonicCacheImageView(app);
		image.configure(BASE + "icon.png", 0, app);
		// A width of 32 shows the view decoded the downloaded image from the cache.
		assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void largeImagesAreSampledDownAndSmallOnesKeptWhole() throws Exception {
		File large = data.newFile("large.png");
		ImageIO.write(new BufferedImage(3000, 40, BufferedImage.TYPE_INT_RGB), "png", large);
		File small = data.newFile("small.png");
		ImageIO.write(new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB), "png", small);
		// The 3000-pixel-wide image is read at 750, a quarter of its width, while the
		// 100-pixel-wide one is kept whole.
		assertEquals(750, ImageFactory.createFromPath(large.getPath()).getWidth());
		assertEquals(100, ImageFactory.createFromPath(small.getPath()).getWidth());
	}
}

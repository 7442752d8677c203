/*
 * Robolectric tests for the home-screen widget, run with ShadowWidgetHost so that updates from the
 * update service reach the widget's views. setUp copies the feed, playlist and icon fixtures into
 * a temporary folder served by ContentServer. addWidget creates the widget and builds the update
 * service from the intent the provider started. tap clicks a view and then delivers the newly
 * started intent to that service with a new start id, which is how each button press reaches it.
 * The tests cover switching between the user and official feeds, refreshing with an eight-row
 * limit, a failed refresh, row links, playback through MediaPlayerService, and a feed-only layout
 * when music is not configured.
 */
package com.zalralor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.Await;
import com.zalralor.app_3280.Music;
import com.zalralor.app_3280.RecentActivity;
import com.zalralor.app_3280.RunApp;
import com.zalralor.app_3280.ShadowWidgetHost;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.streaming.MediaPlayerService;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class WidgetTest {

	/**
	 * Rows read as "nickname: content". A row whose nickname is hidden has no prefix, as in the
	 * last entry.
	 */
	private static final List<String> USER_ROWS = Arrays.asList("ana: Great shot!", "ben: Night Drive",
			"cleo: Sunset over the bay", "Someone joined the community");

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private ContentServer server;
	private Application app;
	private ShadowAppWidgetManager widgets;
	private int widgetId;
	/**
	 * Each startCommand gets the next id so that every delivery counts as a new start.
	 */
	private int startId;
	private ServiceController<MoroWidgetUpdateService> service;
	private ServiceController<MediaPlayerService> player;

	@Before
	public void setUp() throws Exception {
		// Copying the fixtures lets the refresh test rewrite or delete the feed without touching
		// the default data.
		for (String file : new String[] {"feeds/recent_activity.json", "music/playlist.json", "images/icon.png"}) {
			File copy = new File(data.getRoot(), file);
			copy.getParentFile().mkdirs();
			Files.copy(new File(ContentServer.DEFAULT_DATA, file).toPath(), copy.toPath());
		}
		server = new ContentServer(data.getRoot());
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() {
		// player exists only in the tests that called startPlaying.
		if (player != null) {
			player.destroy();
		}
		// Every test calls addWidget, so service is always set by this point.
		service.destroy();
		server.stop();
	}

	private void addWidget() {
		widgetId = widgets.createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
		// Robolectric records started services without running them, so the service is built from
		// the intent the widget creation started.
		service = Robolectric.buildService(MoroWidgetUpdateService.class, RunApp.lastStartedService(app)).create().startCommand(0, ++startId);
		RunApp.waitForStartLoads();
	}

	private View view(int id) {
		// getViewFor returns the widget's views as they stand after the latest update.
		return widgets.getViewFor(widgetId).findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** A tap sends the button's pending intent, and the service is given the intent it started. */
	private void tap(int id) {
		view(id).performClick();
		// The click only sends the pending intent. Delivering the newly started intent is what
		// lets the service handle the press.
		service.withIntent(RunApp.lastStartedService(app)).startCommand(0, ++startId);
	}

	private List<String> rows() {
		ViewGroup rows = RunApp.waitForRows(widgets, widgetId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView nickname = rows.getChildAt(i).findViewById(R.id.nickname);
			// Hidden nicknames add no prefix, which matches the form of USER_ROWS.
			String who = nickname.getVisibility() == View.VISIBLE ? nickname.getText() + ": " : "";
			texts.add(who + ((TextView) rows.getChildAt(i).findViewById(R.id.activity_content)).getText());
		}
		return texts;
	}

	private Intent openRow(int index) {
		RunApp.waitForRows(widgets, widgetId).getChildAt(index).findViewById(R.id.activity_content).performClick();
		// The activity started by the row's click is read from the application's shadow.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void theWidgetShowsTheUserFeedAndSwitchesToTheOfficialOne() {
		addWidget();
		assertEquals(USER_ROWS, rows());
		ImageView icon = RunApp.waitForRows(widgets, widgetId).getChildAt(0).findViewById(R.id.activity_icon);
		// A width of 32 is the size of the copied icon.png, so the row icon was loaded from the
		// server.
		assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		tap(R.id.official_activity_button);
		assertEquals(Arrays.asList("The new album is out now", "Concert on Friday at the harbour"), rows());
		// The selected feed's button text is bold from its first character.
		StyleSpan[] style = ((Spanned) ((TextView) view(R.id.official_activity_button)).getText()).getSpans(0, 1, StyleSpan.class);
		assertEquals(Typeface.BOLD, style[0].getStyle());

		tap(R.id.user_activity_button);
		assertEquals(USER_ROWS, rows());
	}

	@Test
	public void refreshShowsTheChangedFeedInEightRowsAndAFailedOneKeepsThem() throws Exception {
		addWidget();
		rows();
		// This builds a users feed with items "item 0" to "item 9" and an empty official feed.
		StringBuilder feed = new StringBuilder("{\"official\": [], \"users\": [");
		for (int i = 0; i < 10; i++) {
			feed.append(i == 0 ? "" : ",").append("{\"summary\": \"item ").append(i).append("\"}");
		}
		File feedFile = new File(data.getRoot(), "feeds/recent_activity.json");
		Files.write(feedFile.toPath(), feed.append("]}").toString().getBytes());
		tap(R.id.refresh_button);
		List<String> changed = rows();
		// Only the first eight of the ten items are shown, in order, so index 7 holds "item 7".
		assertEquals(8, changed.size());
		assertEquals("item 7", changed.get(7));

		// With the feed file deleted, the refresh fails. The rows shown before must stay, and the
		// service must log under its TAG.
		feedFile.delete();
		tap(R.id.refresh_button);
		assertEquals(changed, rows());
		assertFalse(ShadowLog.getLogsForTag(MoroWidgetUpdateService.TAG).isEmpty());
	}

	@Test
	public void aRowOpensTheActivityOfItsLink() {
		addWidget();
		// Rows 0 and 2 carry guids 101 and 102, row 1 opens Music, and row 3 opens RecentActivity
		// with no guid.
		Intent comment = openRow(0);
		assertEquals(RecentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("101", comment.getStringExtra(IntentExtras.get("guid")));
		assertEquals(Music.class.getName(), openRow(1).getComponent().getClassName());
		assertEquals("102", openRow(2).getStringExtra(IntentExtras.get("guid")));
		Intent plain = openRow(3);
		assertEquals(RecentActivity.class.getName(), plain.getComponent().getClassName());
		assertNull(plain.getStringExtra(IntentExtras.get("guid")));
	}

	private void startPlaying() {
		for (String track : new String[] {"night_drive", "morning", "tide"}) {
			// ShadowMediaPlayer needs media info for each source it prepares. Here each track runs
			// 5000 ms and takes 100 ms to prepare.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/music/" + track + ".mp3"),
					new ShadowMediaPlayer.MediaInfo(5000, 100));
		}
		addWidget();
		// The player service is created so that the tests can check whether it is playing.
		player = Robolectric.buildService(MediaPlayerService.class).create();
		tap(R.id.play_button);
		Await.until("the first track", () -> text(R.id.artist_name).equals("The Lanterns"));
	}

	@Test
	public void playPausesAndMovesThroughThePlaylist() {
		startPlaying();
		assertEquals(View.VISIBLE, view(R.id.pause_button).getVisibility());
		assertEquals(View.GONE, view(R.id.play_button).getVisibility());
		assertEquals("Night Drive", text(R.id.track_title));
		assertEquals("City Lights", text(R.id.album_name));

		// The same play button pauses the track, after which the play button shows again.
		tap(R.id.play_button);
		Await.until("the play button", () -> view(R.id.play_button).getVisibility() == View.VISIBLE);
		assertFalse(player.get().isPlaying());

		tap(R.id.next_button);
		// "Loading…" replaces the title at once, before the next track's details arrive.
		assertEquals("Loading…", text(R.id.track_title));
		Await.until("the next track", () -> text(R.id.artist_name).equals("Mira Sol"));
		tap(R.id.prev_button);
		assertEquals("Loading…", text(R.id.track_title));
		Await.until("the previous track", () -> text(R.id.artist_name).equals("The Lanterns"));
	}

	@Test
	public void aNetworkChangePausesAndATracksEndStartsTheNext() {
		startPlaying();
		// The broadcast must pause playback and show the play button.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Await.until("the pause", () -> !player.get().isPlaying());
		assertEquals(View.VISIBLE, view(R.id.play_button).getVisibility());

		tap(R.id.play_button);
		Await.until("playing again", () -> player.get().isPlaying());
		// Advancing the main looper 6 s carries it past the 5000 ms track, so its completion
		// starts the next track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Await.until("the next track", () -> text(R.id.artist_name).equals("Mira Sol"));
	}

	@Test
	public void withoutMusicTheFeedOnlyLayoutShowsTheAppName() {
		// Removing "music" from the shared configuration makes the widget use the feed-only
		// layout. The finally block restores it so that later tests see music again.
		ConfigurationManager.getConfig(app).getControllerToSectionMap().remove("music");
		try {
			addWidget();
			assertEquals(USER_ROWS, rows());
			assertNull(view(R.id.play_button));
			assertEquals("Zalralor", text(R.id.artist_name));
			// Every service started must be the update service, so no player service starts
			// without music.
			for (Intent started : shadowOf(app).getAllStartedServices()) {
				assertTrue(started.getComponent().getClassName().endsWith("MoroWidgetUpdateService"));
			}
		} finally {
			ConfigurationManager.getConfig(app).getControllerToSectionMap().put("music", "Music");
		}
	}
}

/*
 * Robolectric tests for the user-action listeners: liking, flagging a comment, the QR and
 * recent-activity buttons, and the social login options. Each test runs against a ContentServer
 * over the default data, with a launched RecentActivity and an inflated like_count layout whose
 * count and progress bar the like listener updates. The like callback's response lands in
 * liked[0], and the server's like and flag counters show what was actually posted. Offline cases
 * clear the active network and expect a toast without any post.
 */
package com.zalralor.userActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.Await;
import com.zalralor.app_3280.DialogOptionsListAdapter;
import com.zalralor.app_3280.DialogOptionsListAdapter.OptionItem;
import com.zalralor.app_3280.FacebookLogin;
import com.zalralor.app_3280.FoursquareLogin;
import com.zalralor.app_3280.QRLaunch;
import com.zalralor.app_3280.RecentActivity;
import com.zalralor.app_3280.RenrenLogin;
import com.zalralor.app_3280.SocialAccounts;
import com.zalralor.app_3280.WeiboLogin;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.StringHelper;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserActionsTest {

	private ContentServer server;
	private Activity activity;
	private View countView;
	/**
	 * A one-element array lets the callback lambda write the response. JUnit builds a new instance
	 * per test, so it starts as null each time.
	 */
	private String[] liked = new String[1];

	@Before
	public void setUp() throws Exception {
		server = new ContentServer(ContentServer.DEFAULT_DATA);
		AppContext.set(RuntimeEnvironment.getApplication());
		// setup() runs the activity through its lifecycle so that the intents it starts can be
		// read from its shadow.
		activity = Robolectric.buildActivity(RecentActivity.class).setup().get();
		countView = LayoutInflater.from(activity).inflate(R.layout.like_count, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private TextView count() {
		return countView.findViewById(R.id.count);
	}

	/**
	 * The shown count is set before the listener acts because the new count is derived from it.
	 * alreadyLiked "1" marks the item as liked and "0" as not.
	 */
	private OnLikeClickListener like(String guid, String shownCount, String alreadyLiked) {
		count().setText(shownCount);
		OnLikeClickListener listener = new OnLikeClickListener(guid, "activity", response -> liked[0] = response);
		listener.setLiked(alreadyLiked);
		return listener;
	}

	private void goOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	@Test
	public void aLikeIsPostedAndTheCountGoesUp() {
		// The click hides the count and shows the progress bar while the post is pending.
		like("g1", "999", "0").onClick(countView);
		assertEquals(View.VISIBLE, countView.findViewById(R.id.count_progress_bar).getVisibility());
		assertEquals(View.GONE, count().getVisibility());
		// A second passing before the answer comes doesn't hand the callback an unanswered like.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Await.until("the answer", () -> liked[0] != null);
		assertEquals("true", liked[0]);
		// The shown 999 plus the new like gives 1000, which is written in short form as "1K".
		assertEquals("1K", count().getText().toString());
		assertEquals(1, server.likes("g1"));
		assertEquals(View.GONE, countView.findViewById(R.id.count_progress_bar).getVisibility());
		assertEquals(View.VISIBLE, count().getVisibility());
	}

	@Test
	public void aLikeFromTheMenuItemOnAnEmptyCountShowsOne() {
		// MenuItem has the single method getActionView, so a lambda supplies the count view. The
		// empty shown count counts as zero, so the result is "1".
		like("g2", "", "0").onMenuItemClick(() -> countView);
		Await.until("the new count", () -> "1".contentEquals(count().getText()));
		assertEquals(1, server.likes("g2"));
	}

	@Test
	public void shownCountsAreReadAndWrittenInTheirShortForm() {
		// Short forms expand by their suffix (1.2K becomes 1200). Writing back rounds to one
		// decimal (1201 becomes 1.2K), and values under 1000 stay as they are.
		assertEquals("1200", StringHelper.inflateFormattedCount("1.2K"));
		assertEquals("1.2K", StringHelper.formatCount("1201"));
		assertEquals("2500000", StringHelper.inflateFormattedCount("2.5M"));
		assertEquals("2.5M", StringHelper.formatCount("2500000"));
		assertEquals("999", StringHelper.formatCount("999"));
	}

	@Test
	public void nothingIsPostedOfflineOrForALikedItem() {
		// An item already liked posts nothing. Even after a second passes, the callback never runs
		// and the count stays visible.
		like("g3", "5", "1").onClick(countView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(liked[0]);
		assertEquals(View.VISIBLE, count().getVisibility());
		goOffline();
		like("g3", "5", "0").onClick(countView);
		// The toast is checked without idling, so the offline refusal must happen during onClick.
		assertEquals("Not available offline", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.likes("g3"));
	}

	@Test
	public void aCommentIsFlaggedOnlyOnYes() {
		// execute opens a confirmation dialog, and the flag is posted only from its positive
		// button.
		new OnFlagCommentClickListener("c7").execute();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await.until("the flagged toast", () -> "Comment flagged".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("c7"), server.flaggedComments());

		new OnFlagCommentClickListener("c8").execute();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The looper is idled so that the dismissal from the negative button takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("c7"), server.flaggedComments());
	}

	@Test
	public void offlineNoFlagDialogOpens() {
		goOffline();
		new OnFlagCommentClickListener("c9").execute();
		assertEquals("Not available offline", ShadowToast.getTextOfLatestToast());
		// Offline, execute must toast and return before any dialog is built.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void qrAndRecentActivityButtonsOpenTheirScreens() {
		// A null view is passed, so these listeners must not depend on the clicked view.
		new OnQRClickListener().onClick(null);
		assertEquals(QRLaunch.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		new OnRecentActivityClickListener().onClick(null);
		assertEquals(RecentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSocialOptionOpensItsLoginForAResult() {
		String[] captions = {"Facebook", "Foursquare", "Weibo", "Renren", "Twitter"};
		// Screens pair with captions by index. Every option except Twitter opens its own login,
		// and Twitter opens SocialAccounts.
		Class<?>[] screens = {FacebookLogin.class, FoursquareLogin.class, WeiboLogin.class, RenrenLogin.class, SocialAccounts.class};
		DialogOptionsListAdapter adapter = new DialogOptionsListAdapter(activity, Arrays.asList(
				new OptionItem(captions[0]), new OptionItem(captions[1]), new OptionItem(captions[2]),
				new OptionItem(captions[3]), new OptionItem(captions[4])));
		OnSocialClickListener listener = new OnSocialClickListener(adapter, 31);
		for (int i = 0; i < captions.length; i++) {
			// A new dialog is shown on each pass because each click must dismiss the one it came
			// from.
			AlertDialog dialog = new AlertDialog.Builder(activity).setAdapter(adapter, listener).show();
			listener.onClick(dialog, i);
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(31, started.requestCode);
			// The account type extra is the option's caption in lower case, for example "Facebook"
			// becomes "facebook".
			assertEquals(captions[i].toLowerCase(), started.intent.getStringExtra(IntentExtras.get("accountType")));
			assertFalse(dialog.isShowing());
		}
	}
}

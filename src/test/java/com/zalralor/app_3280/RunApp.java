/*
 * Runs the app once under Robolectric and prints its tab bar and the widget's two feeds to
 * standard output. The widget service is driven by hand: its captured start intent is delivered as
 * a startCommand, and after the official button is clicked the newest start intent is delivered
 * again. The static helpers wait by polling through Await. One counts feed loads in the DataAccess
 * log; the other checks the widget's first row until its loading text is replaced.
 */
package com.zalralor.app_3280;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.Await;
import com.zalralor.cache.DataAccess;
import com.zalralor.widget.MoroWidgetProvider;
import com.zalralor.widget.MoroWidgetUpdateService;

import contentserver.ContentServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, in Robolectric as host: the content server stand-in with its default data, Main with
 * its tab bar, and the home-screen widget with the user and the official feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		// The content server runs with its default data for the whole run and is stopped in
		// finally.
		ContentServer server = new ContentServer(ContentServer.DEFAULT_DATA);
		try {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			ViewGroup tabs = main.findViewById(R.id.bottom_navigation);
			System.out.println("Tab bar:");
			for (int i = 0; i < tabs.getChildCount(); i++) {
				View button = ((ViewGroup) tabs.getChildAt(i)).getChildAt(0);
				// A tab counts as current when its background is a plain ColorDrawable rather than
				// a state list, and it is printed with a star.
				boolean current = button.getBackground() instanceof ColorDrawable;
				System.out.println((current ? "  * " : "    ") + ((TextView) button.findViewById(R.id.text)).getText());
			}

			Application app = RuntimeEnvironment.getApplication();
			ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
			// Creating the widget runs the provider's onUpdate, which starts the update service,
			// so the next started service intent is that start.
			int widgetId = widgets.createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
			ServiceController<MoroWidgetUpdateService> service =
					Robolectric.buildService(MoroWidgetUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			// Both start loads must finish before the rows are read, or a late load could redraw
			// the rows in the middle of printing.
			waitForStartLoads();
			printRows("User feed:", waitForRows(widgets, widgetId));

			widgets.getViewFor(widgetId).findViewById(R.id.official_activity_button).performClick();
			// The click's service start is the newest one recorded, so the last intent is taken
			// rather than the oldest unread one.
			service.withIntent(lastStartedService(app)).startCommand(0, 2);
			printRows("Official feed:", waitForRows(widgets, widgetId));
		} finally {
			server.stop();
		}
	}

	public static Intent lastStartedService(Application app) {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	/** Both feed loads of the widget's start, from onCreate and onStartCommand, have come in. */
	public static void waitForStartLoads() {
		Await.until("both feed loads", () -> ShadowLog.getLogsForTag(DataAccess.TAG).stream()
				.filter(log -> log.msg.contains("Network-Data") && log.msg.contains("recent_activity")).count() == 2);
	}

	/** The widget's rows once a feed has replaced the loading row. */
	public static ViewGroup waitForRows(ShadowAppWidgetManager widgets, int widgetId) {
		Await.until("the feed's rows", () -> {
			ViewGroup rows = widgets.getViewFor(widgetId).findViewById(R.id.activity_wrapper);
			// A first row that still reads "Loading…" means no feed has arrived. contentEquals
			// compares against the CharSequence that getText returns.
			return rows.getChildCount() > 0 && !"Loading…".contentEquals(
					((TextView) rows.getChildAt(0).findViewById(R.id.activity_content)).getText());
		});
		return widgets.getViewFor(widgetId).findViewById(R.id.activity_wrapper);
	}

	private static void printRows(String title, ViewGroup rows) {
		System.out.println(title);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView nickname = rows.getChildAt(i).findViewById(R.id.nickname);
			TextView content = rows.getChildAt(i).findViewById(R.id.activity_content);
			// A hidden nickname prints the content alone, while a visible one prints "nick: text".
			String who = nickname.getVisibility() == View.VISIBLE ? nickname.getText() + ": " : "";
			System.out.println("  " + who + content.getText());
		}
	}
}

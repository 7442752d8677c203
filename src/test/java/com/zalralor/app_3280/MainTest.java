/*
 * Robolectric tests of Main's bottom tab bar: the labels and order of its tabs, which background
 * marks the current one, the icons and titles looked up from resources, and the activity each tab
 * starts. Each test starts a fresh Main in launch and reaches the tabs through the
 * bottom_navigation group.
 */
package com.zalralor.app_3280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.ConfigurationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Main main;
	private ViewGroup tabs;

	@Before
	public void launch() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		tabs = main.findViewById(R.id.bottom_navigation);
	}

	private View button(int index) {
		// Each tab is a group whose first child is the clickable button.
		return ((ViewGroup) tabs.getChildAt(index)).getChildAt(0);
	}

	private int icon(int index) {
		// The shadow reports the resource that the icon drawable was created from.
		return shadowOf(((ImageView) button(index).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private String startedActivity() {
		// Consumes the next start intent, so successive calls see successive starts.
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void mainShowsTheConfiguredTabsAndMoreWithItsOwnTabCurrent() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			labels.add(((TextView) button(i).findViewById(R.id.text)).getText().toString());
		}
		assertEquals(Arrays.asList("Home", "Music", "Recent Activity", "QR", "More"), labels);
		// Main's own first tab has a plain colour, while the others get a pressed/unpressed state
		// list.
		assertTrue(button(0).getBackground() instanceof ColorDrawable);
		for (int i = 1; i < tabs.getChildCount(); i++) {
			assertTrue(button(i).getBackground() instanceof StateListDrawable);
		}
	}

	@Test
	public void titlesAndIconsComeFromResourcesNamedAfterTheTab() {
		ConfigurationManager confMan = ConfigurationManager.getConfig(main);
		assertEquals(R.string.recent_activity, confMan.getSectionTitleResId("Recent Activity"));
		// A tab with no title resource gives -1.
		assertEquals(-1, confMan.getSectionTitleResId("QR"));
		assertEquals(R.drawable.icon, icon(0));
		assertEquals(R.drawable.music, icon(1));
		assertEquals(R.drawable.more, icon(4));
	}

	@Test
	public void aTabOpensItsSectionAndMoreOpensMore() {
		button(2).performClick();
		assertEquals(RecentActivity.class.getName(), startedActivity());
		button(3).performClick();
		assertEquals(QRLaunch.class.getName(), startedActivity());
		button(4).performClick();
		assertEquals(More.class.getName(), startedActivity());
	}
}

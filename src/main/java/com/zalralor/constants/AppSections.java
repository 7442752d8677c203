package com.zalralor.constants;

/**
 * Section names; each is the simple name of its activity in com.zalralor.app_3280.
 */
public class AppSections {
	/**
	 * Main passes these to BottomNavigation.init, and DataThreadNetwork.parse picks its parser by
	 * them.
	 */
	public static final String MAIN = "Main";
	public static final String MUSIC = "Music";
	public static final String RECENT_ACTIVITY = "RecentActivity";
	public static final String CATEGORIES = "Categories";
}

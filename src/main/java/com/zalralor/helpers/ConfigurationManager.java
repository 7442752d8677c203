/*
 * Singleton that parses assets/config.json on the first getConfig call. It reads baseUrl and
 * sonicApiKey, keeps the tabs as DataRows with a map from each tab's kTabController to its
 * section, and copies detailControllers into the static map. Later calls reuse these values and
 * only replace the context that findResource uses to look up resource ids by name.
 */
package com.zalralor.helpers;

import android.content.Context;

import com.zalralor.models.DataRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * The app's settings, read once from assets/config.json.
 */
public class ConfigurationManager {

	public static final String TAG = ConfigurationManager.class.getName();

	/** Detail controller to the simple name of the activity that shows one of its items. */
	public static Hashtable<String, String> detailControllersToActivities = new Hashtable<String, String>();

	private static ConfigurationManager instance;

	private Context context;
	private String baseUrl;
	private String sonicApiKey;
	private List<DataRow> tabData = new ArrayList<DataRow>();
	private Hashtable<String, String> controllerToSectionMap = new Hashtable<String, String>();

	private ConfigurationManager(Context context) throws Exception {
		InputStream in = context.getAssets().open("config.json");
		// The \A delimiter makes next() return the whole stream as one token; an empty file
		// throws, and getConfig turns that into IllegalStateException.
		JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		baseUrl = config.getString("baseUrl");
		sonicApiKey = config.getString("sonicApiKey");
		JSONArray tabs = config.getJSONArray("tabs");
		for (int i = 0; i < tabs.length(); i++) {
			DataRow tab = new DataRow(tabs.getJSONObject(i));
			tabData.add(tab);
			// A repeated kTabController keeps only the last tab's section in the map, while
			// tabData keeps every tab.
			controllerToSectionMap.put(tab.getValue("kTabController"), tab.getValue("section"));
		}
		JSONObject details = config.getJSONObject("detailControllers");
		for (Iterator<String> keys = details.keys(); keys.hasNext();) {
			String controller = keys.next();
			detailControllersToActivities.put(controller, details.getString(controller));
		}
	}

	/**
	 * Synchronized so concurrent first calls parse once; a failed parse leaves instance null, so
	 * the next call tries again.
	 */
	public static synchronized ConfigurationManager getConfig(Context context) {
		if (instance == null) {
			try {
				instance = new ConfigurationManager(context);
			} catch (Exception e) {
				throw new IllegalStateException("assets/config.json can't be read", e);
			}
		}
		// Runs on every call, so findResource uses the application context of the latest caller.
		instance.context = context.getApplicationContext();
		return instance;
	}

	public List<DataRow> getTabData() {
		return tabData;
	}

	public Hashtable<String, String> getControllerToSectionMap() {
		return controllerToSectionMap;
	}

	/**
	 * Searches section names, the map's values, not controllers.
	 */
	public boolean hasSection(String section) {
		return controllerToSectionMap.containsValue(section);
	}

	/** The string named after the display name ("Recent Activity" is recent_activity), else -1. */
	public int getSectionTitleResId(String displayName) {
		return findResource(displayName.toLowerCase().replace(' ', '_'), "string");
	}

	/** The drawable named after the controller, else -1. */
	public int getSectionIconResId(String controller) {
		return findResource(controller.toLowerCase(), "drawable");
	}

	private int findResource(String name, String type) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		// getIdentifier gives 0 when nothing matches, which is reported as -1.
		return id == 0 ? -1 : id;
	}

	public String getRecentActivityUrl() {
		// baseUrl is joined as is, so it needs a trailing slash: baseUrl B yields B +
		// "feeds/recent_activity.json".
		return StringHelper.build(baseUrl, "feeds/recent_activity.json");
	}

	public String getMusicPlaylistUrl() {
		return StringHelper.build(baseUrl, "music/playlist.json");
	}

	public String getFlagCommentUrl(String id) {
		return StringHelper.build(baseUrl, "flag/", id);
	}

	public String getLikeUrl(String action, String itemId, String controller) {
		// The controller goes before the item id, unlike the parameter order: action "add", item
		// "7", controller "photos" give baseUrl + "like/add/photos/7".
		return StringHelper.build(baseUrl, "like/", action, "/", controller, "/", itemId);
	}

	public String getSonicApiKey() {
		return sonicApiKey;
	}
}

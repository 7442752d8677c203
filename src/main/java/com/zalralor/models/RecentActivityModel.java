/*
 * Parses a JSON feed text once into plain Java collections: objects become HashMaps, arrays become
 * ArrayLists and leaves become text, so the model holds only HashMap, ArrayList, String and null.
 * Callers read one top-level list by its key.
 */
package com.zalralor.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The recent-activity feed: its "users" and "official" items, nested objects as HashMaps and other
 * values as text.
 */
public class RecentActivityModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> feed;

	public RecentActivityModel(String json) throws JSONException {
		feed = toMap(new JSONObject(json));
	}

	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, Object>> getRecentActivity(String kind) {
		Object items = feed.get(kind);
		// A missing key, or a value that is not a list, gives a new empty list. The cast is
		// unchecked, so the elements are maps only where the JSON array held objects.
		return items instanceof ArrayList ? (ArrayList<HashMap<String, Object>>) items : new ArrayList<HashMap<String, Object>>();
	}

	private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, toValue(json.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		// Leaves become text or null: 3 becomes "3", true becomes "true", and JSON null becomes
		// Java null.
		return value == JSONObject.NULL ? null : String.valueOf(value);
	}
}

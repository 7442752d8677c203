package com.zalralor.models;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One row of named text values, such as a tab or a playlist track.
 */
public class DataRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> values = new HashMap<String, String>();

	public DataRow(JSONObject json) {
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// optString turns every value into text, numbers and nested objects included.
			values.put(key, json.optString(key));
		}
	}

	public String getValue(String key) {
		// Null for a key the JSON did not have.
		return values.get(key);
	}
}

/*
 * Stand-in for the sonic SDK core's content object (the core can't be had).
 */
package com.cyberen.sdk.core.objects;

import java.util.Map;

public class SonicContent {

	private final long id;
	private final String typeAlias;
	private final String title;
	private final long showTime;
	private final Map<String, String> fields;

	public SonicContent(long id, String typeAlias, String title, long showTime, Map<String, String> fields) {
		this.id = id;
		this.typeAlias = typeAlias;
		this.title = title;
		this.showTime = showTime;
		this.fields = fields;
	}

	public long getId() {
		return id;
	}

	public String getTypeAlias() {
		return typeAlias;
	}

	public String getTitle() {
		return title;
	}

	public long getShowTime() {
		return showTime;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public String getField(String name) {
		return fields.get(name);
	}
}

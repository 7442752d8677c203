/*
 * Stand-in for the sonic SDK core's activation object (the core can't be had).
 */
package com.cyberen.sdk.core.objects;

public class SonicActivation {

	private final SonicContent content;

	public SonicActivation(SonicContent content) {
		this.content = content;
	}

	public SonicContent getContent() {
		return content;
	}
}

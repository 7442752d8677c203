package com.cyberen.sdk.ui.internal.util;

import android.graphics.Color;

public class ColorUtil {

	/**
	 * "#RRGGBB", "#AARRGGBB" or the same without '#'; anything unreadable is transparent.
	 */
	public static int getColorFromCustomString(String color) {
		if (color == null) {
			return Color.TRANSPARENT;
		}
		try {
			// parseColor needs the leading '#' for hex forms.
			return Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (IllegalArgumentException e) {
			return Color.TRANSPARENT;
		}
	}
}

/*
 * Static string helpers for concatenation, regex splitting, space removal, and conversion between
 * counts and their K or M short forms.
 */
package com.zalralor.helpers;

import java.math.BigDecimal;

public class StringHelper {

	/**
	 * StringBuilder.append writes a null part as the text "null".
	 */
	public static String build(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			builder.append(part);
		}
		return builder.toString();
	}

	public static String[] explode(String text, String regex) {
		return text.split(regex);
	}

	public static String removeSpaces(String text) {
		return text.replace(" ", "");
	}

	/**
	 * "1234" becomes "1.2K" and "2500000" "2.5M", cut to one decimal; below 1000 stays as is.
	 */
	public static String formatCount(String count) {
		// Non-numeric input throws NumberFormatException; negative values are below 1000 and come
		// back unchanged.
		long value = Long.parseLong(count);
		if (value < 1000) {
			return count;
		}
		boolean millions = value >= 1000000;
		// Truncates to tenths: 1999 gives 19 tenths, so "1.9K", and 999999 gives 9999 tenths, so
		// "999.9K" rather than an M form.
		long tenths = value / (millions ? 100000 : 100);
		String suffix = millions ? "M" : "K";
		return tenths % 10 == 0 ? build(String.valueOf(tenths / 10), suffix)
				: build(String.valueOf(tenths / 10), ".", String.valueOf(tenths % 10), suffix);
	}

	/**
	 * The inverse of formatCount: "1.2K" becomes "1200".
	 */
	public static String inflateFormattedCount(String count) {
		String text = count.trim();
		if (text.endsWith("K") || text.endsWith("M")) {
			BigDecimal number = new BigDecimal(text.substring(0, text.length() - 1));
			// toBigInteger drops any fraction: "1.25K" gives "1250" and "1.2345K" gives "1234".
			return number.multiply(BigDecimal.valueOf(text.endsWith("K") ? 1000 : 1000000)).toBigInteger().toString();
		}
		return text;
	}
}

package com.zalralor.constants;

public class IntentExtras {
	private static final String PACKAGE = "com.zalralor.app_3280";

	/** The extra's key under the package name. */
	public static String get(String key) {
		// For example, "id" gives "com.zalralor.app_3280.id".
		return PACKAGE + "." + key;
	}
}

/*
 * Stand-in for the sonic SDK core's intent type (the core can't be had).
 */
package com.cyberen.sdk.core;

import android.content.Context;
import android.content.Intent;

public class SonicIntent extends Intent {
	public SonicIntent(Context context, Class<?> cls) {
		super(context, cls);
	}
}

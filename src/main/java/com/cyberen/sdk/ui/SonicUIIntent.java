/*
 * An Intent subclass that only forwards the action, data Uri, context and target class to Intent's
 * four-argument constructor.
 */
package com.cyberen.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SonicUIIntent extends Intent {
	public SonicUIIntent(String action, Uri uri, Context context, Class<?> cls) {
		super(action, uri, context, cls);
	}
}

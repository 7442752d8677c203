package com.cyberen.sdk.ui.activities;

import android.app.Activity;

/**
 * Viewer of URL content.
 */
public class SonicContentWebViewActivity extends Activity {
}

package com.cyberen.sdk.ui.activities;

import android.app.Activity;

/**
 * Viewer of video content.
 */
public class SonicContentVideoPlayerActivity extends Activity {
}

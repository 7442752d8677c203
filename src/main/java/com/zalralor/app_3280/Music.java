/*
 * Activity with no members of its own beyond what Activity provides.
 */
package com.zalralor.app_3280;

import android.app.Activity;

public class Music extends Activity {
}

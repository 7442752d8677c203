/*
 * Opens the RecentActivity screen by starting it from whichever activity AppContext reports as
 * current.
 */
package com.zalralor.userActions;

import android.content.Intent;

import com.zalralor.app_3280.RecentActivity;
import com.zalralor.helpers.AppContext;

public class OnRecentActivityClickListener extends MoroActionListener {
	
	@Override
	public void execute() {
		Intent intent = new Intent(AppContext.get(), RecentActivity.class);
		AppContext.currentActivity().startActivity(intent);
	}
}

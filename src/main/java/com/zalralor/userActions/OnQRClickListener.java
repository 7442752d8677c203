/*
 * Opens the QRLaunch screen from the current activity whenever this action executes.
 */
package com.zalralor.userActions;

import android.content.Intent;

import com.zalralor.app_3280.QRLaunch;
import com.zalralor.helpers.AppContext;

public class OnQRClickListener extends MoroActionListener {
	@Override
	public void execute() {
		Intent intent = new Intent(AppContext.get(), QRLaunch.class);
		AppContext.currentActivity().startActivity(intent);
	}
}

/*
 * Starts the activity for one tab when its view is clicked. The tab's controller name is resolved
 * to a section, and the section to a class in the app's package.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;

/**
 * Opens the activity of the section of the tab at index.
 */
public class OnLauncherClickListener implements View.OnClickListener {

	public static final String TAG = OnLauncherClickListener.class.getName();

	private final Context context;
	private final int index;

	public OnLauncherClickListener(Context context, int index) {
		this.context = context;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		ConfigurationManager confMan = ConfigurationManager.getConfig(context);
		// Two lookups: the tab row's kTabController value, then the controller-to-section map. The
		// class name is the package name, a dot and the section, so section Music gives
		// <package>.Music.
		String controller = confMan.getTabData().get(index).getValue("kTabController");
		String section = confMan.getControllerToSectionMap().get(controller);
		try {
			Class<?> activity = Class.forName(StringHelper.build(context.getPackageName(), ".", section));
			context.startActivity(new Intent(context, activity));
		} catch (ClassNotFoundException e) {
			// A missing class is only logged, and no activity starts.
			Logger.loge(TAG, StringHelper.build("No activity for section ", section));
		}
	}
}

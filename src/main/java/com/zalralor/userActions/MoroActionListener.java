/*
 * Base for user actions. Both a view click and a menu item click run execute, and subclasses get
 * the app's configuration, a main-thread handler and a map of dialogs keyed by int.
 */
package com.zalralor.userActions;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItem;
import android.view.View;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A user action run by a click on a view or a menu item.
 */
public abstract class MoroActionListener implements View.OnClickListener {

	protected ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();
	protected Object callback;

	public abstract void execute();

	@Override
	public void onClick(View v) {
		execute();
	}

	public boolean onMenuItemClick(MenuItem item) {
		execute();
		// Returning true tells the menu the click has been handled.
		return true;
	}
}

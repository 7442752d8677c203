/*
 * Sets the main layout and points the bottom navigation at the Main section. It then initializes
 * the SDK UI with this activity as client and the API key from the configuration; onDestroy shuts
 * the SDK down.
 */
package com.zalralor.app_3280;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.SonicUIClient;
import com.zalralor.constants.AppSections;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.views.BottomNavigation;

/**
 * The start: the tab bar, and the sonic SDK listening while it lives.
 */
public class Main extends Activity implements SonicUIClient {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores the application context and starts tracking resumed activities before any helper
		// reads AppContext.
		AppContext.set(this);
		setContentView(R.layout.main);
		((BottomNavigation) findViewById(R.id.bottom_navigation)).init(AppSections.MAIN);
		SonicUI.get().initialize(this, this, ConfigurationManager.getConfig(this).getSonicApiKey(), R.class);
	}

	@Override
	protected void onDestroy() {
		// Called before super.onDestroy, pairing with the initialize call in onCreate.
		SonicUI.get().shutdown();
		super.onDestroy();
	}

	@Override
	public void heardSignal() {
		// Posted through runOnUiThread so the toast appears on the main thread whichever thread
		// calls heardSignal.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Main.this, R.string.heard_signal, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public int getNotificationIconResourceId() {
		// A non-zero id, so the SDK uses this icon instead of its own.
		return R.drawable.icon;
	}

	@Override
	public View getContentNavigatorRowView(View convertView, ViewGroup parent, SonicContent content) {
		return null;
	}
}

package com.zalralor.framework;

import android.app.Service;
import android.content.Context;
import android.os.Handler;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;

/**
 * A service with the app's context, a main-thread handler and the configuration; it gives the
 * OnDataReadyListener forms that its subclasses leave out.
 */
public abstract class AbstractService extends Service {

	protected Context context;
	protected Handler handler;
	protected ConfigurationManager confMan;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		// Handler() binds to the thread that runs onCreate, which is the main thread.
		handler = new Handler();
		// Setting AppContext lets feed threads started by the service reach the app context.
		AppContext.set(this);
		confMan = ConfigurationManager.getConfig(this);
	}

	/**
	 * These are empty defaults, so subclasses override only the forms they use.
	 */
	public void onDataReady(Object data, String type) { }

	public void onDataReady(Object data, String type, Object arg) { }

	public void onDataError(Exception e, String type, Object arg) { }
}

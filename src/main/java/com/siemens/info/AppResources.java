package com.siemens.info;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context so that classes without one of their own, such as
 * {@link DummyContent} and the MAC seed in Utils, can reach the resources and system services.
 */
public class AppResources extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * @return the application context
	 */
	public static Context getContext() {
		return context;
	}
}

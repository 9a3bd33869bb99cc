// Stands in for the Titanium runtime's TiApplication: the app, its properties and front activity.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class TiApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static TiApplication instance;
	private WeakReference<Activity> current = new WeakReference<>(null);

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(this);
	}

	public static TiApplication getInstance() {
		return instance;
	}

	/** The activity now resumed, or null. */
	public static Activity getAppCurrentActivity() {
		return instance != null ? instance.current.get() : null;
	}

	/**
	 * Returns plain SharedPreferences here; Titanium returns its own TiProperties type.
	 */
	public SharedPreferences getAppProperties() {
		return getSharedPreferences("titanium", MODE_PRIVATE);
	}

	/**
	 * Returns the application itself; Titanium returns a separate app-info object.
	 */
	public TiApplication getAppInfo() {
		return this;
	}

	public String getId() {
		return getPackageName();
	}

	public String getVersion() throws PackageManager.NameNotFoundException {
		return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		current = new WeakReference<>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (current.get() == activity) {
			current = new WeakReference<>(null);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle state) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}

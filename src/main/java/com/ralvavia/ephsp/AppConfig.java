/*
 * Reads and writes string settings in one private preferences file. Every getAppConfig call builds
 * a new wrapper over that same file, so all instances share the values.
 */
package com.ralvavia.ephsp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the shared preferences "app_config". An unset key reads as "".
 */
public class AppConfig {
	private static final String APP_CONFIG = "app_config";
	private final SharedPreferences MyPreferences;

	private AppConfig(Context pContext) {
		// The application context is used so that the wrapper holds no activity.
		MyPreferences = pContext.getApplicationContext().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
	}

	public static AppConfig getAppConfig(Context pContext) {
		return new AppConfig(pContext);
	}

	public String get(String pKey) {
		return MyPreferences.getString(pKey, "");
	}

	public void set(String pKey, String pValue) {
		// commit writes before it returns, so a get right after sees the new value.
		MyPreferences.edit().putString(pKey, pValue).commit();
	}
}

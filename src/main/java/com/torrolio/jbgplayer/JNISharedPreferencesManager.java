package com.torrolio.jbgplayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the engine's preferences in one SharedPreferences file of the app, so they outlast a
 * relaunch.
 */
public class JNISharedPreferencesManager
{
	private static final String LOG_TAG = JNISharedPreferencesManager.class.getSimpleName();
	private static final String PREFERENCES_NAME = "JNISharedPreferences";

	private static JNISharedPreferencesManager mInstance = null;

	public static synchronized JNISharedPreferencesManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new JNISharedPreferencesManager();
		}
		return mInstance;
	}

	private JNISharedPreferencesManager()
	{
	}

	private SharedPreferences getPreferences()
	{
		// The file is looked up through the current activity on each call, so MainActivity must
		// have been created. MODE_PRIVATE keeps the file to this app.
		return MainActivity.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void setPreference(String key, String value)
	{
		// apply writes to disk later, but a read straight after already sees the new value.
		getPreferences().edit().putString(key, value).apply();
	}

	/**
	 * Gives an empty string for a key that was never set.
	 */
	public String getPreference(String key)
	{
		return getPreferences().getString(key, "");
	}

	public void removePreference(String key)
	{
		// Removing a key that was never set changes nothing.
		getPreferences().edit().remove(key).apply();
	}
}

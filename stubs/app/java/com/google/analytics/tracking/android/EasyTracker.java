// Stand-in for Google Analytics v3's EasyTracker (no registry serves it, and the analytics
// service is not rebuilt): it keeps and logs each hit the app sends instead of sending it.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker
{
	private static final String LOG_TAG = "EasyTracker";
	private static EasyTracker sInstance = null;

	/**
	 * Every hit sent, oldest first, each with the fields set before it.
	 */
	public static final List<Map<String, String>> sHits = new ArrayList<Map<String, String>>();

	private final Map<String, String> mFields = new HashMap<String, String>();

	/**
	 * Ignores the context, which the real EasyTracker uses to read its settings.
	 */
	public static EasyTracker getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity)
	{
		Log.i(LOG_TAG, "activityStart " + activity);
	}

	public void activityStop(Activity activity)
	{
		Log.i(LOG_TAG, "activityStop " + activity);
	}

	public void set(String key, String value)
	{
		mFields.put(key, value);
	}

	public void send(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		sHits.add(hit);
		Log.i(LOG_TAG, "send " + hit);
	}
}

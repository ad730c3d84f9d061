// Stand-in for Google Analytics v3's GAServiceManager (no registry serves it): hits are never
// dispatched, so the period is only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager
{
	private static final String LOG_TAG = "GAServiceManager";
	private static final GAServiceManager sInstance = new GAServiceManager();

	public static GAServiceManager getInstance()
	{
		return sInstance;
	}

	public void setLocalDispatchPeriod(int seconds)
	{
		Log.i(LOG_TAG, "setLocalDispatchPeriod " + seconds);
	}
}

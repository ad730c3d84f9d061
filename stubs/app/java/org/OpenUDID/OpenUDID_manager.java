// Replacement for OpenUDID's OpenUDID_manager (no registry serves it): a random id made once
// and kept in the app's SharedPreferences, so it stays the same across launches.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager
{
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	private static String sOpenUDID = null;

	public static void sync(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		// Ready on return; OpenUDID's own sync may finish later.
		sOpenUDID = id;
	}

	public static boolean isInitialized()
	{
		return sOpenUDID != null;
	}

	public static String getOpenUDID()
	{
		return sOpenUDID;
	}
}

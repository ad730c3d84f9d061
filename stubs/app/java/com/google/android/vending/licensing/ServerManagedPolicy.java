/*
 * Stand-in for the Google Play licensing client's (LVL) ServerManagedPolicy, which no registry
 * serves: only the constructor GoogleLicenseObserver uses.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
	/**
	 * Loads no saved licence state; LVL's ServerManagedPolicy reads it from preferences here.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}

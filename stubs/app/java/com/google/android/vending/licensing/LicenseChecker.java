/*
 * Stand-in for the Google Play licensing client's (LVL) LicenseChecker, which no registry serves:
 * only the members GoogleLicenseObserver uses. No licence server is asked; the answer is always a
 * refusal.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	private static final int NOT_LICENSED = 0;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(NOT_LICENSED);
	}

	public void onDestroy()
	{
	}
}

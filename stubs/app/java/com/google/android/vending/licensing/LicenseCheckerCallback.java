/*
 * Stand-in for the Google Play licensing client's (LVL) result callback, which no registry
 * serves: only the members GoogleLicenseObserver uses.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}

/*
 * Stand-in for the Google Play licensing client's (LVL) AESObfuscator, which no registry serves:
 * only the constructor GoogleLicenseObserver uses.
 */
package com.google.android.vending.licensing;

public class AESObfuscator
{
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}

/*
 * Receives ILicenseManager results; the managers in this package report a check through
 * onLicenseChecked followed by onLicenseCheckEnd.
 */
package com.torrolio.framework;

public interface ILicenseListener 
{
	public void onInitializeComplete(boolean paramSuccess);
	
	public void onUninitializeComplete();
	
	public void onLicenseCheckBegin();
	public void onLicenseChecked(String paramSku, boolean paramLicensed, String paramData);
	public void onLicenseCheckEnd();
	
	void checkLicense(String paramSku);
}

/*
 * Licensing back end: initialize it with a listener, then checkLicense reports through that
 * listener.
 */
package com.torrolio.framework;

public interface ILicenseManager 
{
	boolean IsSupported();
	
	void initialize(ILicenseListener paramListener);
	
	void setListener(ILicenseListener paramListener);

	void unInitialize();
	
	void checkLicense(String paramSku);
}

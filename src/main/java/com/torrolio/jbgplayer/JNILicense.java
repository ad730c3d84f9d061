/*
 * Gives native code license preparation, purchase, demo state and price by delegating each call to
 * the JNILicenseManager singleton.
 */
package com.torrolio.jbgplayer;

public class JNILicense
{
    private static final String LOG_TAG = "JNILicense";
    
    public void prepare()
    {
        JNILicenseManager.getInstance().prepare();
    }
    
    public void purchase()
    {
        JNILicenseManager.getInstance().purchase();
    }
    
    public boolean isDemo()
    {
        return JNILicenseManager.getInstance().isDemo();
    }
    
    public String getPrice()
    {
        return JNILicenseManager.getInstance().getPrice();
    }
}

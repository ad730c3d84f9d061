/*
 * Tracks the app license on top of StoreManager. prepare and purchase send the license SKU to the
 * store, and the store reports back through the delegation methods, which update the static demo
 * and prepare state and notify native code. The demo flag starts true and is cleared at creation
 * when in-app purchases are off, on a successful purchase or by a restore. The SKU comes from the
 * "licenseSku" resource string when the instance is built.
 */
package com.torrolio.jbgplayer;

import com.torrolio.framework.ResourceManager;

public class JNILicenseManager
{
   
    private static final String LOG_TAG = "JNILicenseManager";
    
    private static JNILicenseManager _instance = null;
    
    private static boolean bIsPreparing = false;
    private static boolean bIsPrepared = false;
    private static boolean bPrepareResult = false;
    /**
     * Starts true; getInstance sets it false on first creation when MainActivity disables in-app
     * purchases.
     */
    private static boolean bIsDemo = true;
    private static String sPrice = "";
    
    public static String sLicenseSku;

    //Native Interfaces
    private static native void NativeOnPrepareComplete(boolean bSuccess);
    private static native void NativeOnPurchaseComplete(boolean bSuccess);
    
    public static JNILicenseManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new JNILicenseManager();
            if (!MainActivity.bEnableInAppPurchases)
            {
                bIsDemo = false;
            }
        }
        return _instance;
    }
    
    public static void init()
    {
        getInstance();
    }
   
    private JNILicenseManager()
    {
        sLicenseSku = ResourceManager.instance.getResourceString("licenseSku");
    }
    public void prepare()
    {
        // Marks that native code asked for preparation, so onPrepareComplete forwards the result.
        bIsPreparing = true;
        StoreManager.instance.PrepareLicense(sLicenseSku);
    }
    
    public void purchase()
    {
        StoreManager.instance.requestPurchase(sLicenseSku);
    }
    
    public boolean isDemo()
    {
        return bIsDemo;
    }
    
    public String getPrice()
    {
        return sPrice;
    }

    
    //Delegation Methods
    
    public void onPrepareComplete(boolean result)
    {
        // The result is always stored, but native code hears of it only after prepare has been
        // called.
        bIsPrepared = true;
        bPrepareResult = result;
        if (bIsPreparing)
        {
            NativeOnPrepareComplete(result);
        }
    }
    
    public void onPurchaseComplete(boolean result)
    {
        // A failed purchase sets demo mode back on even if it was off before.
        bIsDemo = !result;   //if this result is true, it's not a demo!
        NativeOnPurchaseComplete(result);
    }
    
    /**
     * Unlike onPurchaseComplete, a restore updates the demo flag without notifying native code.
     */
    public void onPurchaseRestored(boolean isDemo){
        bIsDemo = isDemo;
    }
}

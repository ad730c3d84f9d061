/*
 * Static entry points through which native code checks billing support, requests SKU metadata,
 * starts purchases and restores purchases on the shared StoreManager instance.
 */
package com.torrolio.jbgplayer;

public class JNIStore
{

    private static final String LOG_TAG = "JNIStore";

    public static boolean IsBillingSupported()
    {
        return StoreManager.instance.IsSupported();
    }

    /**
     * skuItems is passed on unchanged as a single string.
     */
    public static void QueryItemsMetaDataJson(String skuItems)
    {
        StoreManager.instance.requestSkuMetaData(skuItems);
    }

    public static void RequestPurchase(String sku)
    {
        StoreManager.instance.requestPurchase(sku);
    }

    public static void RestoreStorePurchases()
    {
        StoreManager.instance.RestorePurchases();
    }
}

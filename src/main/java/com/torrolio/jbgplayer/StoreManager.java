/*
 * Connects the platform purchase service (PurchaseManager) to native game code and to
 * JNILicenseManager through one singleton listener whose static flags track preparing, restoring,
 * purchasing and license preparation. init stores the SKU list for a supported store. When
 * initialization succeeds, metadata for those SKUs is requested and its JSON is passed to native
 * code. PrepareLicense records the license SKU and starts an inventory restore. The inventory
 * callback then sends the license SKU to JNILicenseManager and every other owned SKU to native
 * code. Most requests are posted to MainActivity's UI thread.
 */
package com.torrolio.jbgplayer;

import android.content.Intent;
import android.util.Log;

import com.torrolio.framework.IStoreListener;
import com.torrolio.framework.PurchaseManager;

import java.util.Arrays;

import org.json.JSONArray;

public class StoreManager implements IStoreListener
{
	
	private static String LOG_TAG = "StoreManager";
	
	public static final String STORE_OUYA = "ouya";
	public static final String STORE_AMAZON = "amazon";
	public static final String STORE_GOOGLE = "google";
	public static final String STORE_JBG = "jbg";
	
	/**
	 * Eager singleton: the constructor is private, so this is the only instance and the one to
	 * register as the store listener.
	 */
	public static StoreManager instance = new StoreManager();
	
	/**
	 * Set between onPurchaseBegin and onPurchaseEnd; unInitialize skips its work while it is true.
	 */
	private static boolean bIsInPurchase = false;
	/**
	 * Guards RestorePurchases so a second inventory query is not started until
	 * onQuerySkuInventoryComplete clears it.
	 */
	private static boolean bIsRestoring = false;

	private static boolean bIsPreparing = false;
	private static boolean bIsPrepared = false;

	private static boolean bIsLicensePreparing = false;
	private static boolean bIsLicensePrepared = false;
	
	/**
	 * Matched against store SKUs either exactly or in lower case: "Full_Game" matches "Full_Game"
	 * or "full_game", but not "FULL_GAME".
	 */
	private static String sLicenseSku = null;
	
	private static String[] mSkus = null;
	private static int[] mSkusIsConsumable = null;

	private StoreManager() {}

	private native static void NativeOnPurchaseSuccessful(String sSKU, String sTransactionID);
	private native static void NativeOnPurchaseFailed(String sSKU, boolean bCanceled);
	private native static void NativeOnRestorePurchase(String sSKU, String transactionID);
	private native static void NativeOnRestorePurchaseComplete(boolean bSuccessful);
	
	private native static void NativeOnQueryItems(String items);

	/**
	 * Only ouya, amazon and google are accepted. Any other id, including jbg, logs an error and
	 * returns before storing the SKU arrays.
	 */
	public static void init(String sStoreID, String[] Skus, int[] SkusIsConsumable)
	{
		if (STORE_AMAZON.equals(sStoreID))
		{
			bIsPreparing = true;
			bIsPrepared = false;
		}
		else if (STORE_GOOGLE.equals(sStoreID))
		{
			bIsPreparing = true;
			bIsPrepared = false;
		}
		else if (STORE_OUYA.equals(sStoreID))
		{			
			bIsPreparing = true;
			bIsPrepared = false;
		}
		else
		{
			Log.e(LOG_TAG, "Unsuported store for platform " + sStoreID);
			return;
		}
		
		mSkus = Skus;
		mSkusIsConsumable = SkusIsConsumable;
    }

	/**
	 * Both the app-wide purchase flag and the purchase service must allow purchases.
	 */
	public boolean IsSupported()
	{
		if (!MainActivity.bEnableInAppPurchases)
			return false;
		
		return PurchaseManager.instance.IsSupported();
	}
	
	/**
	 * When purchases are unsupported, google and jbg stores fall back to a LicenserManager check.
	 * Other stores report not-restored and restore failure at once, with prepare success true only
	 * for amazon or ouya. When supported, the SKU is stored and one restore is started;
	 * bIsLicensePreparing stays set until the inventory callback finishes it.
	 */
	public void PrepareLicense(final String sku)
	{
		if (!IsSupported())
		{
			if (Platform.GetStoreId().equals(STORE_GOOGLE) || Platform.GetStoreId().equals(STORE_JBG))
			{
				LicenserManager.instance.checkLicense(sku);
			}
			else
			{
				MainActivity.getContext().runOnUiThread(new Runnable()
				{
					public void run()
					{
						sLicenseSku = sku;
						JNILicenseManager.getInstance().onPurchaseRestored(false);
						JNILicenseManager.getInstance().onPrepareComplete((Platform.GetStoreId().equals(STORE_AMAZON) || Platform.GetStoreId().equals(STORE_OUYA)));
						NativeOnRestorePurchaseComplete(false);
					}
				});

				return;
			}
		}

		MainActivity.getContext().runOnUiThread(new Runnable()
		{
			public void run()
			{
				sLicenseSku = sku;
				if (!bIsLicensePreparing)
				{
					bIsLicensePreparing = true;
					RestorePurchases();
				}
			}
		});
	}

	/**
	 * When unsupported, failure is reported on the calling thread. A call made while a restore is
	 * running is dropped, but it still receives that restore's completion callback.
	 */
	public void RestorePurchases()
	{
		if (!IsSupported())
		{
			NativeOnRestorePurchaseComplete(false);
			return;
		}
		
		MainActivity.getContext().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!bIsRestoring)
				{
					bIsRestoring = true;
					PurchaseManager.instance.querySkuInventory();
				}
			}
		});
	}
	
    public void initialize()
    {
    	MainActivity.getContext().runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			if (!bIsInPurchase)
    			{
    			}
    		}
    	});
    }
    
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return PurchaseManager.instance.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * On success the stored SKUs become a JSON array, e.g. {"a","b"} gives ["a","b"], which is
	 * sent as the metadata request. On failure bIsPrepared stays false.
	 */
	@Override
	public void onInitializeComplete(boolean bIsSuccessful)
	{
		bIsPreparing = false;
		
		if (bIsSuccessful)
		{
			bIsPrepared = true;	
			
			JSONArray Skus = new JSONArray(Arrays.asList(mSkus));
			requestSkuMetaData(Skus.toString());
		}
	}

	@Override
	public void onPurchaseBegin()
	{
		bIsInPurchase = true;
	}

	/**
	 * A license SKU result goes to JNILicenseManager. For other SKUs, success is reported through
	 * NativeOnRestorePurchase rather than a purchase callback, and failure is reported as not
	 * canceled.
	 */
	@Override
	public void onPurchaseComplete(final String sSKU, final String transactionID, String itemType, boolean bIsSuccessful, String errorMessage)
	{
		if (sSKU != null && sLicenseSku != null &&
				(sSKU.equals(sLicenseSku) || sSKU.equals(sLicenseSku.toLowerCase())))
		{
			JNILicenseManager.getInstance().onPurchaseComplete(bIsSuccessful);
		}
		else 
		{
			if (bIsSuccessful)
				NativeOnRestorePurchase(sSKU, transactionID);
			else
				NativeOnPurchaseFailed(sSKU, false);
		}
		
	}

	@Override
	public void onPurchaseEnd()
	{
		bIsInPurchase = false;
	}

	/**
	 * On success each owned SKU is reported, non-license SKUs with an empty transaction id. On
	 * failure only a license SKU found in a non-null array is reported, with true. Either way, a
	 * pending license prepare is then finished and native code gets the overall result.
	 */
	@Override
	public void onQuerySkuInventoryComplete(String[] inventoryArray, boolean bSucessful, String sErrorMessage)
	{
		if (bSucessful)
		{
			final String[] inventory = inventoryArray;

			for (String sku : inventory)
			{	
				if (sLicenseSku != null && (sku.equals(sLicenseSku) || sku.equals(sLicenseSku.toLowerCase())))
				{
					JNILicenseManager.getInstance().onPurchaseRestored(false);
				}
				else 
				{
					NativeOnRestorePurchase(sku, "");
				}
			}
		}
		else
		{
			Log.e(LOG_TAG, "onQuerySkuInventoryComplete failed.");
			if (inventoryArray != null)
			{
				for (String sku : inventoryArray)
				{	
					if (sLicenseSku != null && (sku.equals(sLicenseSku) || sku.equals(sLicenseSku.toLowerCase())))
					{
						JNILicenseManager.getInstance().onPurchaseRestored(true);
					}
				}
			}
		}
		
		if (bIsLicensePreparing)
		{
			bIsLicensePreparing = false;
			bIsLicensePrepared = true;
			
			JNILicenseManager.getInstance().onPrepareComplete(bSucessful);
		}
		
		NativeOnRestorePurchaseComplete(bSucessful);
		// Cleared only after all callbacks, so RestorePurchases calls made during them are still
		// dropped.
		bIsRestoring = false;
	}

	@Override
	public void onRequestSkuMetaDataComplete(String jsonSKUMetaData,
			boolean bSuccessful, String errorMessage)
	{
		// Forwarded whatever the success flag is.
		NativeOnQueryItems(jsonSKUMetaData);
	}

	@Override
	public void onUninitializeComplete()
	{
		bIsPreparing = false;
		bIsPrepared = false;

	}
	
	/**
	 * Only the ouya store is uninitialized, and only when no purchase is in progress.
	 */
	public void unInitialize()
	{
		MainActivity.getContext().runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			if (!bIsInPurchase)
    			{
    				if (STORE_OUYA.equals(PurchaseManager.instance.getCurrentStore()))
    					PurchaseManager.instance.unInitialize();
    			}
    		}
    	});
		
		
	}

	/**
	 * Unlike RestorePurchases, this neither checks nor sets bIsRestoring.
	 */
	public void querySkuInventory()
	{
		if (IsSupported())
		{
			MainActivity.getContext().runOnUiThread(new Runnable()
			{
				public void run()
				{
					PurchaseManager.instance.querySkuInventory();
				}
			});
		}
	}

	/** Request a purchase
	 * @param sku - the sku of the item
	 */
	public void requestPurchase(final String sku)
	{
		// Unsupported purchases fail on the calling thread: the license SKU through
		// JNILicenseManager, any other SKU as a non-canceled failure.
		if (!IsSupported())
		{
			if (sLicenseSku != null && (sku.equals(sLicenseSku) || sku.equals(sLicenseSku.toLowerCase())))
			{
				JNILicenseManager.getInstance().onPurchaseComplete(false);
			}
			else NativeOnPurchaseFailed(sku, false);
			
			return;
		}
		
		MainActivity.getContext().runOnUiThread(new Runnable()
		{
			public void run()
			{
				PurchaseManager.instance.requestPurchase(sku);
			}
		});
	}

	/** Request sku meta data
	 * @param sku_json - the JSON string containing the list of skus to request metadata for
	 */
	public void requestSkuMetaData(final String sku_json)
	{
		// Does nothing when purchases are unsupported, so no metadata callback arrives.
		if (IsSupported())
		{
			MainActivity.getContext().runOnUiThread(new Runnable()
			{
				public void run()
				{
					PurchaseManager.instance.requestSkuMetaData(sku_json);
				}
			});
		}
	}
	
}

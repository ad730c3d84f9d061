/*
 * Keeps a process-wide registry of IStoreManager implementations keyed by a store string, and
 * routes purchase calls to the current one. The first store added becomes current, and
 * setCurrentStore can pick any other registered key. Initialization, listener, inventory,
 * metadata, purchase, activity-result and shutdown calls each get the store through getStore and
 * are skipped when it returns null, so addStore must come first. A failed lookup here is logged
 * every time, including before any store is added.
 */
package com.torrolio.framework;

import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public final class PurchaseManager
{
  public static PurchaseManager instance = new PurchaseManager(); 	// singleton instance

  private static final String LOG_TAG = "PurchaseManager";

  private String mCurrentStore = null;
  /**
   * synchronizedMap makes each call atomic, but a check-then-act sequence such as containsKey then
   * put spans two calls.
   */
  private Map<String,IStoreManager> mStoreMap;
  
  private PurchaseManager() 
  {
    mStoreMap = Collections.synchronizedMap(new HashMap<String,IStoreManager>());
  }
  
  /**
   * Looks up mCurrentStore, not its argument. Returns null with an error log when no key is
   * current or the key is not registered, and logs separately when the key maps to null.
   */
  private IStoreManager getStore(String storeString)
  {    
    IStoreManager iStore = null;
    if (mCurrentStore != null && mStoreMap.containsKey(mCurrentStore))
    {
      iStore = mStoreMap.get(mCurrentStore);
      if (null == iStore)
      {
        Log.e(LOG_TAG, "Error null pointer for store["+mCurrentStore+"] ...!");
      }
    }
    else
    {
      Log.e(LOG_TAG, "Error store["+mCurrentStore+"] not currently in list of stores!!");
    }
    
    return iStore;
  }
  
  public boolean IsSupported()
  {
    boolean bIsSupported = false;
    IStoreManager iStore = getStore(mCurrentStore);
    if (iStore != null)
    {
      bIsSupported = iStore.IsSupported();
    }
    
    return bIsSupported;
  }
  
  public void addStore (String storeString, IStoreManager storeManager)
  {
    // A second add under an existing key is logged and ignored.
    if (mStoreMap.containsKey(storeString) == false)
    {
      try
      {
        mStoreMap.put(storeString,storeManager);
        // Only the first successful add sets the current store; later stores are used only after
        // setCurrentStore.
        if (mCurrentStore == null)
        {
          mCurrentStore = storeString;
        }
      }
      catch (ConcurrentModificationException e)
      {
        Log.e(LOG_TAG, "Failed to addStore[" + storeString + "] ... Exception[" + e.getMessage() + "]");
      }
    }
    else
    {
      Log.e(LOG_TAG, "Failed to addStore[" + storeString + "] ... Store already exists!");
    }
  }
  
  public String getCurrentStore()
  {
    return mCurrentStore;
  }
  
  /**
   * Both the context and the listener pass straight through to the current store's initialize.
   */
  public void initializeStore(Object aContext, IStoreListener aStoreListener)
  {
    IStoreManager iStore = getStore(mCurrentStore);
    if (null != iStore)
    {
      iStore.initialize(aContext, aStoreListener);
    }
  }
  
  public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Stays false when no store is found; otherwise the store's activityResult gives the answer.
    boolean result = false;
    IStoreManager iStore = getStore(mCurrentStore);
    if (null != iStore)
    {
      result = iStore.activityResult(requestCode,resultCode,data);
    }
    return result;
  }
  
  public void querySkuInventory()
  {
    IStoreManager iStore = getStore(mCurrentStore);
    if (null != iStore)
    {
      iStore.querySkuInventory();
    }
  }
  
  public void removeStore(String storeString)
  {
    if (mStoreMap.containsKey(storeString))
    {
      mStoreMap.remove(storeString);
    }
    else
    {
      Log.w(LOG_TAG, "Failed to removeStore[" + storeString + "] ... Store not added!");
    } 
  }
  
  public void requestPurchase (String sku)
  {
    IStoreManager iStore = getStore(mCurrentStore);
    if (null != iStore)
    {
      iStore.requestPurchase(sku);
    }
  }
  
  public void requestSkuMetaData(String sku)
  {
    IStoreManager iStore = getStore(mCurrentStore);
    if (null != iStore)
    {
      iStore.requestSkuMetaData(sku);
    }
  }
  
  public void setCurrentStore (String storeString)
  {
    // An unknown key is logged and leaves the current store in place.
    if (mStoreMap.containsKey(storeString))
    {
      mCurrentStore = storeString;
    }
    else
    {
      Log.e(LOG_TAG, "Error store[" + storeString + "] not added.. current store[" + mCurrentStore + "] will be used!");
    }
  }
  
  public void setListener(IStoreListener aStoreListener)
  {
    IStoreManager iStore = getStore(mCurrentStore);
    if (null != iStore)
    {
      iStore.setListener(aStoreListener);
    }
  }
	
  public void unInitialize()
  {
    IStoreManager iStore = getStore(mCurrentStore);
    if (null != iStore)
    {
      iStore.unInitialize();
    }
  }
}

/*
 * Store back end, initialized with a context object and an IStoreListener; activityResult passes
 * on an activity result and returns a boolean.
 */
package com.torrolio.framework;

import android.content.Intent;

public interface IStoreManager 
{
	boolean IsSupported();
	
	void initialize(Object pConext, IStoreListener paramListener);
	void setListener(IStoreListener paramListener);
	void unInitialize();
	
	boolean activityResult(int paramRequestCode, int paramResultCode, Intent paramData);
	
	void querySkuInventory();
	
	void requestPurchase(String paramSku);
	
	void requestSkuMetaData(String paramSku);
}

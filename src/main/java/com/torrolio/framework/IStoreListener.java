/*
 * Callbacks for store setup, teardown, inventory and SKU metadata queries, and purchases; the
 * query and purchase results carry a success flag and a response string.
 */
package com.torrolio.framework;

public interface IStoreListener 
{
	public void onInitializeComplete(boolean paramSuccess);
	
	public void onUninitializeComplete();

	public void onQuerySkuInventoryComplete(String[] paramSkuArray, boolean paramSuccess, String paramResponse);
	public void onRequestSkuMetaDataComplete(String paramSku, boolean paramSuccess, String paramResponse);
	
	public void onPurchaseBegin();
	public void onPurchaseComplete(String paramSku /* = sku getting purchased */,  String paramOrderId,  String paramToken, boolean paramSuccess, String paramResponse);
	public void onPurchaseEnd();
}

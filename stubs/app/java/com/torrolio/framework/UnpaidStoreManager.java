/*
 * Stand-in for the billing service behind IStoreManager (Google Play, Amazon or OUYA in-app
 * billing), which is not rebuilt here. It answers unpaid: no purchase is ever paid, and the
 * inventory holds only the SKUs a test marks owned through setOwnedSkus.
 */
package com.torrolio.framework;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UnpaidStoreManager implements IStoreManager
{
	private static String[] sOwnedSkus = new String[0];

	private IStoreListener mListener;

	/**
	 * For tests only: the SKUs the inventory reports as owned from now on; none clears it.
	 */
	public static void setOwnedSkus(String... skus)
	{
		sOwnedSkus = skus;
	}

	@Override
	public boolean IsSupported()
	{
		return true;
	}

	@Override
	public void initialize(Object pConext, IStoreListener paramListener)
	{
		mListener = paramListener;
		mListener.onInitializeComplete(true);
	}

	@Override
	public void setListener(IStoreListener paramListener)
	{
		mListener = paramListener;
	}

	@Override
	public void unInitialize()
	{
		mListener.onUninitializeComplete();
	}

	@Override
	public boolean activityResult(int paramRequestCode, int paramResultCode, Intent paramData)
	{
		return false;
	}

	@Override
	public void querySkuInventory()
	{
		mListener.onQuerySkuInventoryComplete(sOwnedSkus, true, "");
	}

	@Override
	public void requestPurchase(String paramSku)
	{
		mListener.onPurchaseBegin();
		mListener.onPurchaseComplete(paramSku, "", "", false, "unpaid");
		mListener.onPurchaseEnd();
	}

	/**
	 * paramSku is a JSON array of SKUs; the answer has one entry {"sku": ...} for each.
	 */
	@Override
	public void requestSkuMetaData(String paramSku)
	{
		try
		{
			JSONArray request = new JSONArray(paramSku);
			JSONArray metaData = new JSONArray();
			for (int i = 0; i < request.length(); i++)
			{
				metaData.put(new JSONObject().put("sku", request.getString(i)));
			}
			mListener.onRequestSkuMetaDataComplete(metaData.toString(), true, "");
		}
		catch (JSONException e)
		{
			mListener.onRequestSkuMetaDataComplete("[]", false, e.getMessage());
		}
	}
}

/*
 * Passes analytics calls from native code to the JNIGoogleAnalyticsManager singleton, argument for
 * argument, and keeps no state of its own.
 */
package com.torrolio.jbgplayer;

public class JNIGoogleAnalytics {

	public static final String LOG_TAG = "JNIGoogleAnalytics";
	
	
	
	public void SetSampleRate(int value)
	{
		JNIGoogleAnalyticsManager.getInstance().SetSampleRate(value);
	}
	
	/**
	 * time is in seconds and becomes the local dispatch period.
	 */
	public void DispatchSynchronous(int time)
	{
		JNIGoogleAnalyticsManager.getInstance().DispatchSynchronous(time);
	}
	
	public void SetCustomVariableAtIndex(int index, String name, String value, int scope)
	{
		JNIGoogleAnalyticsManager.getInstance().SetCustomVariableAtIndex(index, name, value, scope);
	}
	
	public void TrackPageView(String pageName)
	{
		JNIGoogleAnalyticsManager.getInstance().TrackPageView(pageName);
	}
	
	/**
	 * The manager sends amounts as given in USD, with a store ID built from the category and the
	 * store id.
	 */
	public void AddTransaction(String transactionId, double price, String transactionCategory, double tax, double shippingCost)
	{
		JNIGoogleAnalyticsManager.getInstance().AddTransaction(transactionId, price, transactionCategory, tax, shippingCost);
        
	}
	
	public void AddItem(String transactionId, String itemSku, double price, long itemCount, String itemName, String category)
	{
        JNIGoogleAnalyticsManager.getInstance().AddItem(transactionId, itemSku, price, itemCount, itemName, category);
	}
	
	public void TrackTransactions()
	{
		JNIGoogleAnalyticsManager.getInstance().TrackTransactions();
	}
	
	public void ClearTransactions()
	{
		JNIGoogleAnalyticsManager.getInstance().ClearTransactions();
	}

	/**
	 * The event is sent only between the manager's StartSession and StopSession.
	 */
	public void TrackEvent(String category, String action, String label, long value)
	{
        JNIGoogleAnalyticsManager.getInstance().TrackEvent(category, action, label, value);
	}
}

/*
 * Wraps the EasyTracker analytics client. StartSession obtains the tracker for an activity, sets a
 * 30-second dispatch period and records install or retention events, and StopSession stops the
 * tracker and clears it. The tracking methods check the shared static tracker and do nothing while
 * it is null, so calls made before StartSession or after StopSession are dropped. Install time and
 * retention marks are kept in private shared preferences across runs.
 */
package com.torrolio.jbgplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Calendar;

public class JNIGoogleAnalyticsManager {

	/**
	 * Shared tracker; null outside a started session.
	 */
	private static EasyTracker mEasyTracker = null;
	/**
	 * Store id read from Platform at session start and used as the suffix of transaction store
	 * IDs.
	 */
	private static String sStore = null;
	private static JNIGoogleAnalyticsManager mInstance = null;
	
	
	
	private static final String LOG_TAG = "JNIGoogleAnalyticsManager";
	private static final String GAME_INSTALLED_KEY = "AppInstalled";
	private static final String GAME_INSTALLED_TIME_IN_SECS = "InstallTimeStamp";
	private static final String GAME_DAY_ONE_KEY = "DayOneRetain";
	private static final String GAME_DAY_SEVEN_KEY = "DaySevenRetain";
	/**
	 * Integer division truncates: 172799 seconds, just under two days, gives 1.
	 */
	private int ConvertSecondsToDays(int time)
	{
		return time / (3600 * 24);
	}
	
	private JNIGoogleAnalyticsManager()
	{
		if(mInstance == null)
		{
			mInstance = this;
		}	
	}
	/**
	 * The first call builds an instance whose constructor stores itself in mInstance; later calls
	 * return that instance.
	 */
	public static JNIGoogleAnalyticsManager getInstance()
	{
		if(mInstance != null)
		{
			return mInstance;
		}
		
		return new JNIGoogleAnalyticsManager();
	}
	
	//Setup Methods
	public void SetSampleRate(int rate)
	{
		
	}
	
	public void SetCustomVariableAtIndex(int index, String name, String value, int scope)
	{	
		Log.e(LOG_TAG, "Update setCustomVar to GA 2.0");
	}
	
	
	public void DispatchSynchronous(int seconds)
	{
		GAServiceManager.getInstance().setLocalDispatchPeriod(seconds);
	}


	public void StartSession(Activity activity)
	{
		mEasyTracker = EasyTracker.getInstance(activity);
		// The store id is read before the null check, so it is set even if no tracker is returned.
		sStore = Platform.GetStoreId();

		if(mEasyTracker != null)
		{
			mEasyTracker.activityStart(activity);
			//set the dispatch at 30..secs
			DispatchSynchronous(30);	
			TrackInstall(activity);
		}
	
	}


	public void StopSession(Activity activity)
	{
		// The tracker is stopped once, through a fresh lookup, then cleared so later tracking
		// calls do nothing.
		mEasyTracker = EasyTracker.getInstance(activity);
		if(mEasyTracker != null)
		{
			mEasyTracker.activityStop(activity);
		}
		mEasyTracker = null;
	}


	public void TrackPageView(String str)
	{
		if(mEasyTracker != null)
		{
			// "&cd" is the screen name field
			mEasyTracker.set("&cd", str);
			mEasyTracker.send(MapBuilder.createAppView().build());
		}
	}


	public void TrackEvent(String category, String action, String label, long value)
	{
		if(mEasyTracker != null)
		{
			mEasyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
		}
	}
	
	public void AddTransaction(String transactionId, double price, String transactionCategory, double tax, double shippingCost)
	{
		if(mEasyTracker != null)
		{
			String storeId = transactionCategory + "_" + sStore;
			// Amounts are sent as given, like item prices. The store ID is "<category>_<sStore>".
			mEasyTracker.send(MapBuilder.createTransaction(transactionId, storeId, price, tax, shippingCost, "USD").build());
		}
	}
	
	public void TrackTransactions()
	{
		
		
	}
	
	public void ClearTransactions()
	{
		
		
	}	

    public void AddItem(String transactionId, String itemSku, double price, long itemCount, String itemName, String category)
	{
		if(mEasyTracker != null)
		{
            mEasyTracker.send(MapBuilder.createItem(transactionId, itemName, itemSku, category, price, itemCount, "USD").build());
		}
	}
	
	/**
	 * The first run sends the install event and stores the timestamp. Later runs fire Day 1 or
	 * Day 7 once each.
	 */
	public void TrackInstall(Activity activity)
	{
		SharedPreferences settings = activity.getSharedPreferences(GAME_INSTALLED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    //check for first time journey;
	    Calendar calendar = Calendar.getInstance();
	    // Seconds since the epoch, compared against the stored install time.
	    int currentTime = (int) (calendar.getTimeInMillis() / 1000);
	    
	    if (settings.contains(GAME_INSTALLED_TIME_IN_SECS))
	    {
	    	int startTime = settings.getInt(GAME_INSTALLED_TIME_IN_SECS, 0);
	    	int difference = currentTime - startTime;
	    	// Example: an install time 90000 seconds ago gives 90000 / 86400 = 1 day.
	    	difference = ConvertSecondsToDays(difference);

	    	// else-if allows only one milestone per launch. A first launch eight days after
	    	// install sends Day 1; the next launch then sends Day 7.
	    	if (difference >= 1 && !settings.contains(GAME_DAY_ONE_KEY))
		    {
	    		editor.putBoolean(GAME_DAY_ONE_KEY, true);
	    		TrackEvent("App", "Retain", "Day 1", -1);
		    }
	    	else if(difference >= 7 && !settings.contains(GAME_DAY_SEVEN_KEY))
	    	{
	    		editor.putBoolean(GAME_DAY_SEVEN_KEY, true);
	    		TrackEvent("App", "Retain", "Day 7", -1);
	    		
	    	}
	    }
	    else 
	    {
	    	 // The first run stores only the timestamp; the retention keys are added later when
	    	 // their events are sent.
	    	 TrackEvent("App", "Install", "none", -1);
	    	 editor.putInt(GAME_INSTALLED_TIME_IN_SECS, currentTime);
	    }
	    
	    // commit writes synchronously, so the marks are saved before the method returns.
	    editor.commit();
	    	
		
	}
	
	
	
}

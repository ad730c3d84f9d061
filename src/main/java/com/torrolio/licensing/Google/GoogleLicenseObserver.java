package com.torrolio.licensing.Google;

import android.app.Activity;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.torrolio.framework.ILicenseListener;
import com.torrolio.framework.ResourceManager;
import com.torrolio.framework.UDIDManager;
import com.torrolio.jbgplayer.MainActivity;

/**
 * Checks the app license through the Google Play licensing library
 * and notifies a handler when the result is known.
 */
public class GoogleLicenseObserver implements ILicenseListener
{
	static final String LOG_TAG = "GoogleLicenseObserver";
	
	
	public enum ResponseStatus {NONE, SUCCESS, FAIL};
	
	/**
	 * Set by the first successful constructor and read by GetInstance, which returns null with an
	 * error log until then.
	 */
	static GoogleLicenseObserver Instance = null;
	
	private static LicenseChecker mChecker;
	private ResponseStatus mLicensed  = ResponseStatus.NONE;	

	private static LicenseListener mLicenseListener;
	private Handler mHandler = null;
	
	private boolean bCheckingLicense;
	private boolean bChecked;

	  
	/**
	 * A second construction only logs. That object keeps a null handler until setLicenseHandler is
	 * called, and its notifications are logged instead of sent.
	 */
	public GoogleLicenseObserver(Handler Handler)
	{
		if (Instance == null)
		{
			mHandler = Handler;
			Instance = this;
				
			String licenseKey = ResourceManager.instance.getResourceString("google_license_key");
			byte[] SALT = Base64.decode(ResourceManager.instance.getResourceString("google_license_salt"), Base64.DEFAULT);
			mLicenseListener = new LicenseListener();
			
			Activity main = MainActivity.getContext();
			mChecker = new LicenseChecker(main, new ServerManagedPolicy(main, new AESObfuscator(SALT, main.getPackageName(), UDIDManager.instance.getUDID())), licenseKey);
	
			bChecked = false;
		}
		else
		{
			Log.e(LOG_TAG, "An instance already exists!");
		}
	}
	
	public static GoogleLicenseObserver GetInstance()
	{
		if (Instance == null)
		{
			Log.e(LOG_TAG, "GoogleLicenseObserver not created!");
		}
		
		return Instance;
	}
	
	public static void UnreferenceInstance()
	{
		if (mChecker != null)
			mChecker.onDestroy();

		Instance = null;
		
		mLicenseListener = null;
	}
	
	/**
	 * Sends message 0 with no payload, so the receiver must ask GetLicenseStatus for the result.
	 */
	private void notifyHandler()
    {
    	if (mHandler != null)
    	{
    		mHandler.sendEmptyMessage(0);
    	}
    	else
			Log.e(LOG_TAG, "Error : handler not set for GOOGLE License response call backs!");
    }
    
	public final ResponseStatus GetLicenseStatus()
	{
		return mLicensed;
	}
	
	public void setLicenseHandler(Handler handle)
	{
		mHandler = handle;
	}
	
	private class LicenseListener implements LicenseCheckerCallback
	{
		/**
		 * Setting bChecked lets later checkLicense calls answer from this result without another
		 * server check.
		 */
		@Override
		public void allow(int reason)
		{
			mLicensed = ResponseStatus.SUCCESS;
			bCheckingLicense = false;
			bChecked = true;
			notifyHandler();
		}

		/**
		 * Clearing bChecked makes the next checkLicense call run a fresh check.
		 */
		@Override
		public void applicationError(int errorCode)
		{
			Log.e(LOG_TAG, "Error: " + errorCode);

			mLicensed = ResponseStatus.FAIL;
			bCheckingLicense = false;
			bChecked = false;
			notifyHandler();
		}

		@Override
		public void dontAllow(int reason)
		{
			Log.e(LOG_TAG, "Reason for denial: " + reason);
			
			mLicensed = ResponseStatus.FAIL;
			bCheckingLicense = false;
			bChecked = false;
			notifyHandler();
		}

	}

	public boolean IsLicenseCheckSupported()
	{
		return true;
	}

	@Override
	public void onUninitializeComplete()
	{

	}

	@Override
	public void onInitializeComplete(boolean bIsSuccessful)
	{

	}

	/**
	 * The SKU is ignored. Calls made while a check is running are dropped. After a success the
	 * handler is notified at once; otherwise a new check starts.
	 */
	@Override
	public void checkLicense(String sSKU)
	{
		if (!bCheckingLicense)
		{
			if (bChecked)
			{
				notifyHandler();
			}
			else
			{
				bChecked = false;
				bCheckingLicense = true;
	
				if (mChecker != null)
					mChecker.checkAccess(mLicenseListener);
			}
		}
	}

	@Override
	public void onLicenseChecked(String sSKU, boolean bSuccessful,
			String sErrorMessage)
	{		
	}

	@Override
	public void onLicenseCheckBegin()
	{
	}

	@Override
	public void onLicenseCheckEnd()
	{
	}
	
}

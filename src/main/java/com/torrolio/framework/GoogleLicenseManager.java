/*
 * License manager that reports every checked SKU as licensed while IGNORE_LICENSE_CHECK is true.
 * checkLicense answers at once through the listener. initialize also creates a
 * GoogleLicenseObserver that is given the handler. Any message on that handler reads the
 * observer's status and reports it for the last SKU passed to checkLicense.
 */
package com.torrolio.framework;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torrolio.licensing.Google.GoogleLicenseObserver;

//=================================
// Google Licensing
//=================================
public final class GoogleLicenseManager implements ILicenseManager 
{
	private ILicenseListener mListener;
	private String sSku;
	private static final boolean IGNORE_LICENSE_CHECK = true;

	private static final String LOG_TAG = "GoogleLicenseManager";

	@Override
	public boolean IsSupported()
	{
		return true;
	}

	/**
	 * Created by a field initializer, so it is bound to the looper of the thread that constructs
	 * the manager.
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message m)
		{ 
			if( GoogleLicenseObserver.GetInstance() != null && mListener != null )
			{
				// The observer's status is queried, but the check is currently ignored
				final boolean licensed = GoogleLicenseObserver.ResponseStatus.SUCCESS == GoogleLicenseObserver.GetInstance().GetLicenseStatus() || IGNORE_LICENSE_CHECK;
				mListener.onLicenseChecked(sSku, licensed, "");
				mListener.onLicenseCheckEnd();
			}
			else if( mListener == null )
			{
				Log.e(LOG_TAG, "Error: Purchase Listener is null!");
			}
			else
			{
				Log.e(LOG_TAG, "Error: LicenseObserver is null!");
			}
		}
	};
	
	@Override
	public void initialize(ILicenseListener paramListener)
	{
		new GoogleLicenseObserver(mHandler);
		mListener = paramListener;
		mListener.onInitializeComplete(true);
	}
	
	@Override
	public void setListener(ILicenseListener paramListener)
	{
		mListener = paramListener;
	}
	
	@Override
	public void unInitialize()
	{
		GoogleLicenseObserver.UnreferenceInstance();

		if( mListener != null )
		{
			mListener.onUninitializeComplete();
			mListener = null;
		}
	}
	
	@Override
	public void checkLicense(String paramSku)
	{
		sSku = paramSku;
		
		// Nothing is reported here when the flag is false; only a handler message then produces a
		// result.
		if( IGNORE_LICENSE_CHECK )
		{
			mListener.onLicenseChecked(sSku, true, "");
			mListener.onLicenseCheckEnd();
		}
	}
}

/*
 * Keeps a process-wide registry of ILicenseManager implementations keyed by a license string, and
 * forwards license calls to the one marked current. The first licenser added becomes current, and
 * setCurrentLicenser can switch to another registered key. Each forwarding method finds the
 * current licenser through getLicenser. When none is found it does nothing or returns false, so
 * addLicenser must run before any of them has an effect.
 */
package com.torrolio.framework;

import android.util.Log;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public final class LicenseManager
{
  public static LicenseManager instance = new LicenseManager(); 	// singleton instance

  private static final String LOG_TAG = "LicenseManager";

  private String mCurrentLicense = null;
  /**
   * The map is synchronized per call, so a containsKey followed by a put or get is still two
   * separate steps.
   */
  private Map<String,ILicenseManager> mLicenseMap;
  
  private LicenseManager() 
  {
    mLicenseMap = Collections.synchronizedMap(new HashMap<String,ILicenseManager>());
  }
  
  /**
   * Resolves mCurrentLicense, not its argument. Returns null when no key is current, when the key
   * is absent, or when a null value is stored; only that last case is logged.
   */
  private ILicenseManager getLicenser(String licenseString)
  {    
    ILicenseManager iLicenser = null;
    if (mCurrentLicense != null)
    {
      if (mLicenseMap.containsKey(mCurrentLicense))
      {
        iLicenser = mLicenseMap.get(mCurrentLicense);
        if (null == iLicenser)
        {
          Log.e(LOG_TAG, "Error null pointer for license["+mCurrentLicense+"] ...!");
        }
      }
    }
    
    return iLicenser;
  }
  
  public boolean IsSupported()
  {
    boolean bIsSupported = false;
    ILicenseManager iLicenser = getLicenser(mCurrentLicense);
    if (iLicenser != null)
    {
      bIsSupported = iLicenser.IsSupported();
    }
    
    return bIsSupported;
  }
  
  public void addLicenser (String licenseString, ILicenseManager iLicenser)
  {
    // Duplicate keys are logged and ignored, so the first registration under a key is kept.
    if (mLicenseMap.containsKey(licenseString) == false)
    {
      try
      {
        mLicenseMap.put(licenseString,iLicenser);
        // Only the first successful add picks the current key: adding "a" then "b" leaves "a"
        // current.
        if (mCurrentLicense == null)
        {
          mCurrentLicense = licenseString;
        }
      }
      catch (ConcurrentModificationException e)
      {
        Log.e(LOG_TAG, "Failed to add Licenser[" + licenseString + "] ... Exception[" + e.getMessage() + "]");
      }
    }
    else
    {
      Log.e(LOG_TAG, "Failed to add Licenser[" + licenseString + "] ... Licenser already exists!");
    }
  }
  
  public void checkLicense (String sku)
  {
    ILicenseManager iLicenser = getLicenser(mCurrentLicense);
    if (null != iLicenser)
    {
      iLicenser.checkLicense(sku);
    }
  }
  
  public String getCurrentLicenser()
  {
    return mCurrentLicense;
  }
  
  /**
   * aContext is not passed on; the current licenser receives only the listener.
   */
  public void initialize(Object aContext, ILicenseListener aLicenseListener)
  {
    ILicenseManager iLicenser = getLicenser(mCurrentLicense);
    if (null != iLicenser)
    {
      iLicenser.initialize(aLicenseListener);
    }
  }
  
  public void removeLicenser(String licenseString)
  {
    if (mLicenseMap.containsKey(licenseString))
    {
      mLicenseMap.remove(licenseString);
    }
    else
    {
      Log.w(LOG_TAG, "Failed to remove licenser[" + licenseString + "] ... Licenser not added!");
    } 
  }
  
  public void setCurrentLicenser (String licenseString)
  {
    // An unknown key is logged, and the previously selected licenser stays in use.
    if (mLicenseMap.containsKey(licenseString))
    {
      mCurrentLicense = licenseString;
    }
    else
    {
      Log.e(LOG_TAG, "Error licenser[" + licenseString + "] not added.. current licenser[" + mCurrentLicense + "] will be used!");
    }
  }
  
  public void setListener(ILicenseListener aLicenseListener)
  {
    ILicenseManager iLicenser = getLicenser(mCurrentLicense);
    if (null != iLicenser)
    {
      iLicenser.setListener(aLicenseListener);
    }
  }
	
  public void unInitialize()
  {
    ILicenseManager iLicenser = getLicenser(mCurrentLicense);
    if (null != iLicenser)
    {
      iLicenser.unInitialize();
    }
  }
}

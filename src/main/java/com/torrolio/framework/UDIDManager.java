/*
 * Gets a device identifier from OpenUDID_manager and caches it in mOpenUDID. aquireUDID syncs with
 * the app context and then reads the id; getUDID returns the cached value or tries the read again,
 * and may return null.
 */
package com.torrolio.framework;

import android.content.Context;

import com.torrolio.jbgplayer.MainActivity;

import org.OpenUDID.OpenUDID_manager;

public class UDIDManager
{
  /**
   * Singleton instance.
   */
  public static UDIDManager instance = new UDIDManager();

  private String mOpenUDID;
  
  /**
   *  Create the one and only UDID manager.
   */
  private UDIDManager()
  {
    // Do nothing.
  }

  /**
   * Copies the id only once the manager reports it is initialized.
   */
  private boolean receivedUDID()
  {
    boolean bStatus = OpenUDID_manager.isInitialized();
    if (bStatus)
    {
      mOpenUDID = OpenUDID_manager.getOpenUDID();
    }
    
    return bStatus;
  }
  
  public boolean aquireUDID()
  {
    Context applicationContext = MainActivity.getContext();
    OpenUDID_manager.sync(applicationContext);
    
    return receivedUDID();
  }
 
  public final String getUDID()
  {
    if (mOpenUDID != null)
    {
      return mOpenUDID;
    }
    receivedUDID();

    return mOpenUDID;
  }
  
  public void init()
  {
    // Do nothing.
  }     
}

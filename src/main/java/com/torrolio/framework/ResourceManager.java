/*
 * Looks up app resources by type and name at run time through the Activity returned by
 * MainActivity.getContext(), and logs names that resolve to no id. When the id is 0, each getter
 * falls back: integers to 0, arrays to null, and strings to the name passed in.
 */
package com.torrolio.framework;

import android.app.Activity;
import android.util.Log;

import com.torrolio.jbgplayer.MainActivity;

public class ResourceManager {
	/**
	 * Singleton instance.
	 */
	public static ResourceManager instance = new ResourceManager();
	private static String LOG_TAG = "ResourceManager";


    /**
     *  Create the one and only Resource Manager.
     */
    private ResourceManager() 
    {
    }
    
    public void init()
    {
    }
    
    private int getResourceId(String type, String name)
    {
      Activity appContext = MainActivity.getContext();
      // getIdentifier returns 0 when the package has no resource of that type and name, and each
      // getter treats 0 as not found.
      int id = appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
      if (id == 0)
      {
        Log.e(LOG_TAG, "Undefined ressource "+ type +" named " + name);
      }
      return id;
    }
    
    public int getResourceInteger(String name)
    {
      int value = 0;
      int id = getResourceId("integer",name);
      if (id != 0)
      {
        value = MainActivity.getContext().getResources().getInteger(id);
      }
      return value;
    }
 
    public int[] getResourceIntegerArray(String name)
    {
      int[] value = null;
      // Integer and string arrays share the "array" type, so both array getters search the same
      // names.
      int id = getResourceId("array",name);
      if (id != 0)
      {
        value = MainActivity.getContext().getResources().getIntArray(id);
      }
      return value;
    }
    
    public String getResourceString(String name)
    {
      // Starts as the name itself, so a missing string resource returns its key instead of null.
      String value = name;
      int id = getResourceId("string",name);
      if (id != 0)
      {
        value = MainActivity.getContext().getResources().getString(id);
      }
      return value;
    }
    
    public String[] getResourceStringArray(String name) 
    {
      String[] value = null;
      int id = getResourceId("array",name);
      if (id != 0)
      {
        value = MainActivity.getContext().getResources().getStringArray(id);
      }
      return value;
    }
}

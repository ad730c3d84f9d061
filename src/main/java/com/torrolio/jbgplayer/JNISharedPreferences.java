/*
 * Lets native code set, read and remove string preferences through the JNISharedPreferencesManager
 * singleton, passing each key and value unchanged.
 */
package com.torrolio.jbgplayer;

public class JNISharedPreferences
{
    public void setPreference(String key, String value)
    {
        JNISharedPreferencesManager.getInstance().setPreference(key, value);
    }
    
    public String getPreference(String key)
    {
        return JNISharedPreferencesManager.getInstance().getPreference(key);
    }
    
    public void removePreference(String key)
    {
        JNISharedPreferencesManager.getInstance().removePreference(key);
    }
}

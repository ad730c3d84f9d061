/*
 * Gives native code volume control and device queries (touchscreen, screen size, fidelity,
 * information, id and locale) by calling the matching static Platform methods; it keeps no state.
 */
package com.torrolio.jbgplayer;

public class JNIPlatform
{
    
    private static final String LOG_TAG = "JNIPlatform";
    
    /**
     * The volume value goes through unchanged; any range check is up to Platform.
     */
    public void SetVolume(float volume)
    {
        Platform.SetVolume(volume);
    }
    
    public boolean HasTouchscreen()
    {
        return Platform.HasTouchscreen();
    }
    
    public int GetScreenWidth()
    {
        return Platform.getScreenWidth();
    }
    
    public int GetScreenHeight()
    {
        return Platform.getScreenHeight();
    }
    
    public String GetPlatformFidelity()
    {
        return Platform.GetPlatformFidelity();
    }
    
    public String GetPlatformInformation()
    {
        return Platform.GetPlatformInformation();
    }
    
    public String GetPlatformId()
    {
        return Platform.GetPlatformId();
    }
    
    public String GetPlatformLocale()
    {
        return Platform.GetPlatformLocale();
    }

}

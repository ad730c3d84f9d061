/*
 * Resets the controller held in MainActivity.mController, and does nothing while none is set.
 */
package com.torrolio.jbgplayer;

public class JNIGamepad
{
    public void reset()
    {
        if (MainActivity.mController != null)
        {
            MainActivity.mController.reset();
        }
    }
}

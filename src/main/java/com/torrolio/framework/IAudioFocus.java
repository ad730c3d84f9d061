/*
 * Focus callbacks; AudioFocusManager passes canDuck as true only for a duckable transient loss.
 */
package com.torrolio.framework;

public interface IAudioFocus
{
    void onGainedAudioFocus();
    void onLostAudioFocus(boolean canDuck);
}

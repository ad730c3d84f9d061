/*
 * Tracks whether the app holds audio focus and passes focus changes on to an IAudioFocus callback.
 * requestFocus and abandonFocus ask the system AudioManager for music focus or give it up. On API
 * 26 (O) and up they use an AudioFocusRequest built from game/music attributes, and below that
 * they use the older listener-based calls. The system then calls onAudioFocusChange on this same
 * object, which updates the tracked state and notifies the callback. All three methods share the
 * tracked state, and requestFocus does nothing while it is Focused.
 */
package com.torrolio.framework;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Tracked focus state: only a granted request, a granted abandon or onAudioFocusChange changes
     * it.
     */
    enum AudioFocus 
    {
        NoFocusNoDuck, 	// we don't have audio focus, and can't duck
        NoFocusCanDuck, // we don't have focus, but can play at a low volume
        	   	  	    // ("ducking")
        Focused     	// we have full audio focus
    }
        
    // The AudioFocus we currently have
    AudioFocus      		mAudioFocus         = AudioFocus.NoFocusNoDuck;
    AudioManager            mAM;
    AudioAttributes         mPlaybackAttributes;
    AudioFocusRequest       mFocusRequest;
    IAudioFocus             mFocusable;
    
    public AudioFocusManager(Context ctx, IAudioFocus focusable)
    {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
        
        // The attributes are built only on API 26+. Below that, mPlaybackAttributes stays null and
        // is never read, because requestFocus uses the stream-type call there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
	        mPlaybackAttributes = new AudioAttributes.Builder()
	                .setUsage(AudioAttributes.USAGE_GAME)
	                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	                .build();
        }
    }

    public void abandonFocus()
    {
        // A request stays with the system through a transient loss or a delayed gain, so one
        // that was made is abandoned whatever the focus now is.
        if (mFocusRequest != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        	{
	        	if (mAM.abandonAudioFocusRequest(mFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	                mAudioFocus = AudioFocus.NoFocusNoDuck;
        	}
        	else
        	{
	            if (mAM.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	                mAudioFocus = AudioFocus.NoFocusNoDuck;
        	}
        }
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) 
    {
        switch (focusChange) 
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AudioFocus.Focused;
                if (mFocusable != null)
                    mFocusable.onGainedAudioFocus();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mAudioFocus = AudioFocus.NoFocusCanDuck;
                if (mFocusable != null)
                    mFocusable.onLostAudioFocus(true);
                break;

            // Transient and permanent loss are treated alike: ducking is not allowed, so the
            // callback gets false.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                mAudioFocus = AudioFocus.NoFocusNoDuck; 
                if (mFocusable != null)
                    mFocusable.onLostAudioFocus(false);
                break;

            default:
                // unhandled
                break;
        }//switch
    }//onAudioFocusChange

    public void requestFocus()
    {
        // Skips the system call when focus is already held; after any loss the state is no longer
        // Focused, so a new request goes through.
        if (mAudioFocus != AudioFocus.Focused)
        {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        	{
	        	// Delayed gain is accepted, so requestAudioFocus can return
	        	// AUDIOFOCUS_REQUEST_DELAYED; the state then stays unfocused until the system
	        	// later calls onAudioFocusChange with a gain.
	        	mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
	        		.setAudioAttributes(mPlaybackAttributes) 
	        		.setAcceptsDelayedFocusGain(true)
	        	    .setOnAudioFocusChangeListener(this)
	        	    .build();
	        	
	            if (mAM.requestAudioFocus(mFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	            	mAudioFocus = AudioFocus.Focused;
        	}
        	else
        	{
	        	if (mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	        		mAudioFocus = AudioFocus.Focused;
        	}
        }
    }
}//class AudioFocusManager

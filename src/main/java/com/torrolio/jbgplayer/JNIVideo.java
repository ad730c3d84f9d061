/*
 * Forwards video commands from native code to MainActivity, posting each to the UI thread with
 * runOnUiThread, so the call returns before the command runs. TimeVideo is the exception: it calls
 * MainActivity directly on the caller's thread to return its value.
 */
package com.torrolio.jbgplayer;

import android.app.Activity;
import android.graphics.Rect;

public class JNIVideo 
{
	public static final String LOG_TAG = JNIVideo.class.getSimpleName();
	
	public JNIVideo()
	{
	}
	
	/**
	 * The Runnable fetches the activity again when it runs, so the command goes to whatever
	 * MainActivity.getContext returns at that time.
	 */
	public void PauseVideo(final int sQueueName)
	{
		final Activity act = MainActivity.getContext();
    	act.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	((MainActivity) MainActivity.getContext()).PauseVideo(sQueueName);
		    }
	    });
	}    
	
	public void PlayVideo(final int sQueueName, final float sVol)
	{
		final Activity act = MainActivity.getContext();
    	act.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	((MainActivity) MainActivity.getContext()).PlayVideo( sQueueName, sVol);
		    }
	    });
	}   
	
	/**
	 * Unlike PauseVideo, the Runnable uses the activity captured at call time.
	 */
	public void PrepareVideo(final int sQueueName, final String sQueueUrl, final boolean sIsLoop)
	{
		final Activity act = MainActivity.getContext();
    	act.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	((MainActivity) act).PrepareVideo( sQueueName, sQueueUrl, sIsLoop);
		    }
	    });
	}    
	
	public void PrepareVideo(final int sQueueName, final String sQueueUrl, final boolean sIsLoop, final int sX, final int sY, final int sW, final int sH, final boolean sIsGhosted)
	{
		final Activity act = MainActivity.getContext();
    	// Turns x, y, width and height into Rect's left, top, right and bottom; e.g. 10, 20, 300,
    	// 200 gives right 310 and bottom 220. A width or height of zero or less sends null
    	// instead.
    	final Rect rectangle = new Rect(sX, sY, sX + sW, sY + sH);
    	
    	act.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	((MainActivity) act).PrepareVideo( sQueueName, sQueueUrl, sIsLoop, (sW > 0 && sH > 0) ? rectangle : null, sIsGhosted);
			}
	    });
	}    
	
	public void ResumeVideo(final int sQueueName)
	{
		final Activity act = MainActivity.getContext();
    	act.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	((MainActivity) MainActivity.getContext()).ResumeVideo(sQueueName);
		    }
	    });
	}    
	
	public void StopVideo(final int sQueueName)
	{
		final Activity act = MainActivity.getContext();
    	act.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	((MainActivity) MainActivity.getContext()).StopVideo(sQueueName);
		    }
	    });
	}    
	
	public int TimeVideo(final int sQueueName)
	{
		final Activity act = MainActivity.getContext();
		return ((MainActivity) act).TimeVideo(sQueueName);
	}
	
	public void VolumeVideo(final int sQueueName, final float sVol)
	{
		final Activity act = MainActivity.getContext();
    	act.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	((MainActivity) MainActivity.getContext()).VolumeVideo( sQueueName, sVol);
		    }
	    });
	} 
}

/*
 * Holds a singleton whose Callback passes a video result with its id and a time straight to the
 * native VideoCallback.
 */
package com.torrolio.jbgplayer;

import java.util.HashMap;

public class JNIVideoManager 
{
	/**
	 * Result codes passed to native code as sResult.
	 */
	public static final int VIDEO_RESULT_COMPLETED = 0;
	public static final int VIDEO_RESULT_PREPARED = 1;
	public static final int VIDEO_RESULT_ERROR = 2;	

	public static final String LOG_TAG = JNIVideoManager.class.getSimpleName();
	
	private static HashMap< String, String > vVideoQueue = new HashMap< String, String >();
	
	private static JNIVideoManager mInstance = null;
	
	public static synchronized JNIVideoManager getInstance()
	{
		if (mInstance == null)
		{			
			mInstance = new JNIVideoManager();
		}
		return mInstance;
	}
	
	private JNIVideoManager()
	{		
	}
	
	private static native void VideoCallback(int sQueueName, int sResult, int sTime);
	
	public void Callback(int sQueueName, int sResult, int sTime)
	{
		VideoCallback(sQueueName, sResult, sTime);
	}
}

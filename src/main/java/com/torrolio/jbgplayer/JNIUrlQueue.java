/*
 * Forwards each URL request from native code unchanged to the shared queue manager's QueueUrl.
 */
package com.torrolio.jbgplayer;

public class JNIUrlQueue 
{
	public static final String LOG_TAG = JNIUrlQueue.class.getSimpleName();
	
	public void QueueUrl(int sQueueName, String sQueueUrl, byte[] sBody, int sType, String[] sHeaders)
	{
		JNIUrlQueueManager.getInstance().QueueUrl(sQueueName, sQueueUrl, sBody, sType, sHeaders);				
	}
	
}

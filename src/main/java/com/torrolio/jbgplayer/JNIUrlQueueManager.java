/*
 * Queues HTTP GET and POST requests under integer ids, runs them through AndroidAsync's default
 * client and reports progress and results to native code. QueueUrl fills the pending maps and,
 * unless the connection is flagged lost, calls ProcessNextUrl. ProcessNextUrl moves entries into
 * the processing maps and starts downloads while fewer than four are processing. Each completion
 * calls ResultUrl, which frees the slot, starts more work and calls UrlQueueCallback. All maps and
 * locks are static, built by getInstance and torn down by destroy.
 */
package com.torrolio.jbgplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataTrackingEmitter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.HttpUtil;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.StreamBody;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class JNIUrlQueueManager 
{	
	/**
	 * ResultUrl passes only COMPLETED through unchanged; every other code reaches native code as
	 * ERROR.
	 */
	public static final int URL_RESULT_COMPLETED = 0;
	public static final int URL_RESULT_ERROR = 1;	
	public static final int URL_RESULT_CANCELLED = 2;
	public static final int URL_RESULT_FORBIDDEN = 3;
	
	public static final int URL_TYPE_GET = 0;
	public static final int URL_TYPE_POST = 1;
	
	/**
	 * Stored per request by SetAsyncTaskState; ProcessNextUrl records URL_STATE_NONE when it
	 * starts a request.
	 */
	public static final int URL_STATE_NONE = 0;
	public static final int URL_STATE_PREEXECUTE = 1;
	public static final int URL_STATE_DOINBACKGROUND = 2;
	public static final int URL_STATE_POSTEXECUTE = 3;
	public static final int URL_STATE_CANCELLED = 4;
	
	private static JNIUrlQueueManager mInstance = null;
	
	private static final String LOG_TAG = JNIUrlQueueManager.class.getSimpleName();
	
	private static int vUrlCounter = 0;
	/**
	 * True while a ProcessNextUrl loop is starting requests; other calls that see it set return at
	 * once, and the running loop rechecks the pending map on each pass.
	 */
	private static boolean bIsDownloading = false;
	
	/**
	 * Pending requests keyed by the id's decimal string; these four maps hold the URL, body, type
	 * and headers of the same entries and change together under mLockQueue.
	 */
	private static HashMap< String, String > vUrlQueue = null;
	private static HashMap< String, byte[] > vUrlBodies = null;
	private static HashMap< String, Integer > vUrlType = null;
	private static HashMap< String, String[] > vUrlHeaders = null;	
	/**
	 * Started requests, moved here by ProcessNextUrl and removed by ResultUrl; the concurrency
	 * limit is checked against the size of vUrlProcessingQueue.
	 */
	private static HashMap< String, String > vUrlProcessingQueue = null;
	private static HashMap< String, byte[] > vUrlProcessingBodies = null;
	private static HashMap< String, Integer > vUrlProcessingType = null;
	private static HashMap< String, String[] > vUrlProcessingHeaders = null;
	private static HashMap< String, Integer > vUrlProcessingState = null;
	private static HashMap< String, Long > vUrlProcessingTime = null;
	private static HashMap< String, Integer > vUrlErrorCounter = null;
	/**
	 * The Future of each running download, kept so ResultUrl can cancel and drop it once the
	 * result arrives.
	 */
	private static HashMap< String, Future<ByteBufferList>> vUrlCompleted = null;
		
	private static final int URL_ERROR_RETRIES = 3;
	private static final int URL_MAXIMUM_CONCURRENT = 4;
	public static final int URL_RETRIES = URL_MAXIMUM_CONCURRENT;
	
	private static ArrayList<String> vUrlErrorQueue = null;
	
	private static Object syncObject = new Object();
	private static Object syncObjectConnection = new Object();
	private static Object syncObjectError = new Object();
	
	/**
	 * mLockQueue guards the request maps and bIsDownloading; mLockQueueConnection guards
	 * bIsConnectionLost and bFlashWasNotified.
	 */
	private static ReentrantLock mLockQueue = new ReentrantLock();
	private static ReentrantLock mLockQueueError = new ReentrantLock();
	private static ReentrantLock mLockQueueConnection = new ReentrantLock();
	
	/**
	 * The first call builds the instance with fresh maps, locks and cleared flags; after destroy
	 * nulls them, the next call rebuilds them, so the queue starts empty.
	 */
	public static synchronized JNIUrlQueueManager getInstance()
	{
		if (mInstance == null)
		{			
			mInstance = new JNIUrlQueueManager();					
			
			vUrlCounter = 0;
			bIsDownloading = false;
			
			vUrlQueue = new HashMap< String, String >();
			vUrlBodies = new HashMap< String, byte[] >();
			vUrlType = new HashMap< String, Integer >();
			vUrlHeaders = new HashMap< String, String[] >();			
			vUrlProcessingQueue = new HashMap< String, String >();
			vUrlProcessingBodies = new HashMap< String, byte[] >();
			vUrlProcessingType = new HashMap< String, Integer >();
			vUrlProcessingHeaders = new HashMap< String, String[] >();
			vUrlProcessingState = new HashMap< String, Integer >();
			vUrlProcessingTime = new HashMap< String, Long >();
			vUrlErrorCounter = new HashMap< String, Integer >();
			vUrlCompleted = new HashMap< String, Future<ByteBufferList>>();
			vUrlErrorQueue = new ArrayList<String>();
			
			syncObject = new Object();
			syncObjectConnection = new Object();
			syncObjectError = new Object();
			
			mLockQueue = new ReentrantLock();
			mLockQueueError = new ReentrantLock();
			mLockQueueConnection = new ReentrantLock();
			
			bIsConnectionLost = false;
			bFlashWasNotified = false;
		}
		return mInstance;
	}
	
	private JNIUrlQueueManager()
	{
	}
	
	/**
	 * bIsConnectionLost keeps QueueUrl from starting requests; bFlashWasNotified records that
	 * native code was told of a loss, so recovery is reported once and only after such a report.
	 */
	private static boolean bIsConnectionLost = false;
	private static boolean bFlashWasNotified = false;
	
	static HandlerThread handlerThread;
	static Looper looper;
	static Handler handler;
		
	
	public static void SetAsyncTaskState(String sQueueName, int vState)
	{
		vUrlProcessingState.put(sQueueName, vState);
    	vUrlProcessingTime.put(sQueueName, System.nanoTime());
	}
	
	private static native void NetworkConnectionChanged(boolean vIsConnectionLost);
	private static native void UrlProgressCallback(int sQueueName, int sCurrent, int sLength);
	private static native void UrlQueueCallback(int sQueueName, int sResult, int sLength, byte[] sBytes);
	
	/**
	 * Starts pending requests until nothing is pending or the limit is reached; each pass takes
	 * one entry under the lock, starts its download and recomputes the loop condition.
	 */
	public void ProcessNextUrl()
	{
		mLockQueue.lock();
		try 
    	{
			if (bIsDownloading) 
	    	{
	    		return;
	    	}
	    	else if (vUrlProcessingQueue.size() >= URL_MAXIMUM_CONCURRENT)
	    	{
	    		return;
	    	}
	    	else
	    	{	    		
	    		bIsDownloading = (vUrlQueue.size() > 0);
	    	}
		} 
    	finally 
    	{
    		mLockQueue.unlock();
    	}
		
		while (bIsDownloading)
		{
			
			mLockQueue.lock();
			try 
	    	{
	    		vUrlCounter++;
	    		
	    		// Takes whichever key the HashMap yields first, so start order follows hash
	    		// iteration rather than the order of QueueUrl calls.
	    		String sQueueName = vUrlQueue.keySet().iterator().next();
		    	String sQueueUrl = vUrlQueue.get(sQueueName);
		    	byte[] sBody = vUrlBodies.get(sQueueName);
		    	int sType = vUrlType.get(sQueueName);
		    	String[] sHeaders = vUrlHeaders.get(sQueueName);
		    	
		    	// Moving the entry out of the pending maps before starting it keeps a later pass
		    	// from starting it again.
		    	vUrlQueue.remove(sQueueName);
		    	vUrlBodies.remove(sQueueName);
		    	vUrlType.remove(sQueueName);
		    	vUrlHeaders.remove(sQueueName);
	    		
		    	vUrlProcessingQueue.put(sQueueName, sQueueUrl);
		    	vUrlProcessingBodies.put(sQueueName, sBody);
		    	vUrlProcessingType.put(sQueueName, sType);
		    	vUrlProcessingHeaders.put(sQueueName, sHeaders);		    	
		    	
		    	SetAsyncTaskState(sQueueName, URL_STATE_NONE);
		    	
		    	
		    	if ( sType == URL_TYPE_POST )
		    	{
		    		AsyncHttpPost post = new AsyncHttpPost( sQueueUrl );
		    		boolean rawBody = false;
		    		
					// headers come as name/value pairs; "x-jbg-type: raw" selects an unparsed body
					if (sHeaders != null)
					{
						// Expects an even length, each name followed by its value; an odd length
						// throws on the last name.
						for (int i = 0; i < sHeaders.length; i += 2)
						{
							// The x-jbg-type pair is consumed here and never sent as a header,
							// whatever its value.
							if (sHeaders[i].equals("x-jbg-type"))
							{
								if (sHeaders[ i + 1 ].equals("raw"))
								{
									rawBody = true;
								}
							}
							else
							{
								post.addHeader(sHeaders[i], sHeaders[i + 1]);
							}
						}
					}
					
					if (sBody != null && sBody.length > 0)
					{
						if (rawBody)
						{
							post.setBody(new StreamBody(new ByteArrayInputStream(sBody), sBody.length));
						}
						else
						{
							try
							{
								// Non-raw bodies are decoded with the platform charset and must
								// form a JSON object; on a parse failure the error is only logged
								// and the POST goes out with no body.
								String bodyString = new String(sBody);
								JSONObject json = new JSONObject( bodyString );
								post.setBody(new JSONObjectBody( json ));
							}
							catch( JSONException e )
							{
								Log.e( LOG_TAG, "ERROR: could not parse malformed JSON: \"" + new String(sBody) + "\"" );
							}
						}
					}
		    		
		    		// executeByteBufferList returns at once; the callbacks below run later with
		    		// the captured sQueueName.
		    		vUrlCompleted.put(sQueueName, AsyncHttpClient.getDefaultInstance().executeByteBufferList(post, new AsyncHttpClient.DownloadCallback() {			
						
						@Override
						public void onConnect(AsyncHttpResponse response)
						{
							TrackProgress(sQueueName, response);
						}

						@Override
						public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList result) 
						{
				    		if (e != null)
				    		{
				    			e.printStackTrace();
				    			ResultUrl(sQueueName, URL_RESULT_ERROR, 0, null);
				    		}
				    		else
				    		{
				    			ResultUrl(sQueueName, URL_RESULT_COMPLETED, result.remaining(), result.getAllByteArray());				    			
				    		}						
						}
					}));
		    	}
		    	else
		    	{
		    		AsyncHttpGet get = new AsyncHttpGet( sQueueUrl );		    		
		    		// GET sends every pair as a header, x-jbg-type included; the same even-length
		    		// rule applies.
		    		for (int i = 0; sHeaders != null && i < sHeaders.length; i += 2)
		    		{
		    			get.addHeader(sHeaders[i], sHeaders[i + 1]);
		    		}
		    		vUrlCompleted.put(sQueueName, AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {			
						
						@Override
						public void onConnect(AsyncHttpResponse response)
						{
							TrackProgress(sQueueName, response);
						}

						@Override
						public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList result) 
						{
				    		if (e != null)
				    		{
				    			e.printStackTrace();
				    			ResultUrl(sQueueName, URL_RESULT_ERROR, 0, null);
				    		}
				    		else
				    		{
				    			ResultUrl(sQueueName, URL_RESULT_COMPLETED, result.remaining(), result.getAllByteArray());
				    		}						
						}
					}));
		    	}
		    	
			    // Recomputed every pass: the loop ends once nothing is pending or the limit is
			    // reached, leaving bIsDownloading false for the next caller.
			    bIsDownloading = (vUrlQueue.size() > 0) && (vUrlProcessingQueue.size() < URL_MAXIMUM_CONCURRENT);
	    	}
	    	finally 
	    	{
	    		mLockQueue.unlock();
	    	}
		}
	}
	
	/**
	 * AndroidAsync reports no progress for a download kept in memory, so the response's own count
	 * of the bytes read goes to ProgressUrl as the body arrives.
	 */
	private void TrackProgress(final String sQueueName, AsyncHttpResponse response)
	{
		// The length is read once from the response headers and sent with every update; the cast
		// requires the response to be a DataTrackingEmitter.
		final int vLength = HttpUtil.contentLength(response.headers());
		((DataTrackingEmitter) response).setDataTracker(new DataTrackingEmitter.DataTracker()
		{
			@Override
			public void onData(int totalBytesRead)
			{
				ProgressUrl(sQueueName, totalBytesRead, vLength);
			}
		});
	}
	
	public void ProgressUrl(String sQueueName, int sCurrent, int sLength)
	{
		UrlProgressCallback(Integer.valueOf(sQueueName), sCurrent, sLength);
	}
	
	/**
	 * Queuing an id that is already pending replaces its URL, body, type and headers; while the
	 * connection is flagged lost the entry waits for SetConnectionLost.
	 */
	public void QueueUrl(int sQueueName, String sQueueUrl, byte[] sBody, int sType, String[] sHeaders)
	{
		String vName = String.valueOf(sQueueName);
		mLockQueue.lock();
		try
		{
			vUrlQueue.put(vName, sQueueUrl);
	    	vUrlBodies.put(vName, sBody);
	    	vUrlType.put(vName, sType);
	    	vUrlHeaders.put(vName, sHeaders);
		}
		finally
		{
			mLockQueue.unlock();
		}
		
		mLockQueueConnection.lock();
		try
		{
			// The check and ProcessNextUrl both run under mLockQueueConnection, so
			// SetConnectionLost cannot change the flag in between.
			if (!bIsConnectionLost)
			{
				ProcessNextUrl();
			}
		}
		finally
		{
			mLockQueueConnection.unlock();
		}
	}
	
	/**
	 * Clears every static map, lock and flag and drops the instance, so getInstance must run again
	 * before any other call.
	 */
	public void destroy()
	{
		StopAllTasks();
		
		vUrlCounter = 0;
		bIsDownloading = false;
		
		vUrlQueue = null;
		vUrlBodies = null;
		vUrlType = null;
		vUrlHeaders = null;			
		vUrlProcessingQueue = null;
		vUrlProcessingBodies = null;
		vUrlProcessingType = null;
		vUrlProcessingHeaders = null;		
		vUrlProcessingState = null;
		vUrlProcessingTime = null;
		vUrlErrorCounter = null;
		vUrlErrorQueue = null;
		vUrlCompleted = null;
		
		syncObject = null;
		syncObjectConnection = null;
		syncObjectError = null;
		
		mLockQueue = null;
		mLockQueueError = null;
		mLockQueueConnection = null;
				
		bIsConnectionLost = false;
		bFlashWasNotified = false;
		
		mInstance = null;
	}
	
	public void StopAllTasks()
	{
	}
	
	/**
	 * Repeated reports of the same status are ignored; on recovery native code is told only if a
	 * loss was reported, and pending requests are started. Losses are reported by ResultUrl
	 * instead.
	 */
	public void SetConnectionLost(boolean vStatus)
	{
		mLockQueueConnection.lock();
		try
		{
			if (bIsConnectionLost == vStatus)
			{
				return;
			}
			
			bIsConnectionLost = vStatus;
			if (!bIsConnectionLost && bFlashWasNotified)
			{				
				NetworkConnectionChanged(bIsConnectionLost);
				bFlashWasNotified = false;
			}
			
			if (!bIsConnectionLost)
			{
				ProcessNextUrl();
			}
		}
		finally
		{
			mLockQueueConnection.unlock();
		}
	}
	
	/**
	 * Order matters: connection flags, then removal from the processing maps, then ProcessNextUrl,
	 * then the native callback, so the finished request's slot is free before new work starts.
	 */
	public void ResultUrl(String sQueueName, int sResult, int sLength, byte[] sBytes)
	{
		// An error while the connection is lost notifies native code only once, until a later
		// success or recovery. The flags are shared with SetConnectionLost, under its lock.
		mLockQueueConnection.lock();
		try
		{
			if (sResult == URL_RESULT_ERROR)
			{
				if (!bFlashWasNotified && bIsConnectionLost)
				{
					NetworkConnectionChanged(bIsConnectionLost);
					bFlashWasNotified = true;
				}
			}		
			else if (sResult == URL_RESULT_COMPLETED)
			{
				// A success after a reported loss clears bIsConnectionLost here and reports
				// recovery without waiting for SetConnectionLost.
				if (bFlashWasNotified)
				{
					bIsConnectionLost = false;
					NetworkConnectionChanged(bIsConnectionLost);
					bFlashWasNotified = false;
				}
			}
		}
		finally
		{
			mLockQueueConnection.unlock();
		}
		
		mLockQueue.lock();
		try
		{
			Future<ByteBufferList> future = vUrlCompleted.get(sQueueName);
			if ( future != null)
			{
				future.cancel();
				vUrlCompleted.remove(sQueueName);
			}
			
    		vUrlProcessingQueue.remove(sQueueName);    		
			vUrlProcessingBodies.remove(sQueueName);
			vUrlProcessingType.remove(sQueueName);
			vUrlProcessingHeaders.remove(sQueueName);
    		vUrlProcessingState.remove(sQueueName);    		
    		vUrlProcessingTime.remove(sQueueName);    		
    		if (vUrlErrorCounter.containsKey(sQueueName))
    		{
    			vUrlErrorCounter.remove(sQueueName);
    		}
		}
		finally
		{
			mLockQueue.unlock();
		}
		
		// Runs whatever bIsConnectionLost says, so a finished request hands its slot to the next
		// pending one even while the connection is flagged lost.
		ProcessNextUrl();
				
		// every non-completed result is reported as an error
		if (sResult != URL_RESULT_COMPLETED)
		{			
			sResult = URL_RESULT_ERROR;
		}
		
		// Example: id 7 finishing with URL_RESULT_CANCELLED (2) reaches native code as 7 with
		// result 1, plus the given length and bytes.
		UrlQueueCallback(Integer.valueOf(sQueueName), sResult, sLength, sBytes);
	}
}

/*
 * Tracks network and window-focus state in static fields and passes connect and disconnect events
 * on to the connection-lost flag of JNIUrlQueueManager. getInstance creates an instance when none
 * exists, and the constructor stores it, so later calls reuse that instance. hasFocus reports a
 * single false after focus was lost, even when focus has come back.
 */
package com.torrolio.jbgplayer;

import android.app.AlertDialog;

public class ConnectionChangeManager
{
	private static final String LOG_TAG = "ConnectionChangeManager";
	private static ConnectionChangeManager mInstance;
	private static AlertDialog mDialog;
	private static boolean bDelayedCheck = false;
	private static boolean bLostSocketIO = false;
	private static boolean bHasFocus = true;
	private static boolean bLostFocus = false;

	private static boolean bHasDisconnected = false;

	private static native void NativeOnRetryConnection();

	public static ConnectionChangeManager getInstance()
	{
		if ( mInstance != null )
		{
			return mInstance;
		}
		else
		{
			return new ConnectionChangeManager();
		}
	}

	public ConnectionChangeManager()
	{
		mInstance = this;
		mDialog = null;
	}

	/**
	 * Clears the disconnected mark and tells the URL queue the connection is back.
	 */
	public void hasConnected()
	{
		bHasDisconnected = false;
		JNIUrlQueueManager.getInstance().SetConnectionLost(false);
	}

	/**
	 * The queue is told about the lost connection on every call, not only on the first change.
	 */
	public void hasDisconnected()
	{
		if ( !bHasDisconnected )
		{
			bHasDisconnected = true;
		}
		JNIUrlQueueManager.getInstance().SetConnectionLost(true);

	}

	public void setFocus( boolean bInFocus )
	{
		bHasFocus = bInFocus;
	}

	public boolean hasFocus()
	{
		// Once focus has returned after a loss, the first query returns false and clears
		// bLostFocus, and the next query returns true.
		if ( bHasFocus && bLostFocus )
		{
			bLostFocus = false;
			return false;
		}
		else
		{
			return bHasFocus;
		}
	}

	public void setLostFocus( boolean bIn )
	{
		bLostFocus = bIn;
	}

}

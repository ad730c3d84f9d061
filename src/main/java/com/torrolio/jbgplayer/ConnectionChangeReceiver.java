/*
 * Reacts to connectivity broadcasts by reading the active network and reporting connected or
 * disconnected to ConnectionChangeManager. Broadcasts are skipped while the manager reports no
 * focus. Before Android M the legacy NetworkInfo state is checked. From M on, the active network
 * must have the internet capability.
 */
package com.torrolio.jbgplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "ConnectionChangeReceiver";
	@Override
	public void onReceive( Context context, Intent intent )
	{
		Log.d( LOG_TAG, "onReceive");

		// This call clears a pending lost-focus mark, so the first broadcast after focus returns
		// is ignored without checking the network.
		if ( !ConnectionChangeManager.getInstance().hasFocus() )
		{
			Log.d( LOG_TAG, "onReceive doesn't have focus" );
		}
		else
		{
			Log.d( LOG_TAG, "onReceive has focus" );
			ConnectivityManager connectivityManager = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );

			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			{
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				// A null info, a network that is neither connected nor connecting, and a failover
				// network all count as disconnected.
				if ( ( activeNetInfo != null ) && activeNetInfo.isConnectedOrConnecting() && !activeNetInfo.isFailover() )
				{
					Log.i( LOG_TAG, "Network Available" );
					ConnectionChangeManager.getInstance().hasConnected();
				}
				else
				{
					Log.e( LOG_TAG, "No Network Available" );
					ConnectionChangeManager.getInstance().hasDisconnected();
				}
			}
			else
			{
				Network activeNet = connectivityManager.getActiveNetwork();
				NetworkCapabilities netCaps = connectivityManager.getNetworkCapabilities( activeNet );

				// A null capabilities result, for example when there is no active network, counts
				// as disconnected.
				if ( ( netCaps != null ) && netCaps.hasCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET ) )
				{
					Log.i( LOG_TAG, "Network Available" );
					ConnectionChangeManager.getInstance().hasConnected();
				}
				else
				{
					Log.e( LOG_TAG, "No Network Available" );
					ConnectionChangeManager.getInstance().hasDisconnected();
				}
			}
		}
	}
}

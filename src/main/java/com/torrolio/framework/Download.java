/*
 * Queues one file download with the system DownloadManager into the app's external downloads
 * folder and reports its status to an IDownload listener. UpdateStatus does each check and is
 * called from two places: a background thread that polls every second, or every three seconds
 * while the progress dialog shows a pause, and a broadcast receiver that reacts to the completion
 * broadcast for this download's id. Each check reads the download's row and calls the matching
 * listener method. When a spinner was requested, it also updates a modal progress dialog on the UI
 * thread. Polling stops once UpdateStatus returns false; Clear removes the download and onDestroy
 * unregisters the receiver.
 */
package com.torrolio.framework;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.torrolio.jbgplayer.MainActivity;

import java.net.URI;
import java.net.URISyntaxException;

public final class Download
{
	private BroadcastReceiver _receiver;
	private DownloadManager _downloadManager;
	/**
	 * Id that DownloadManager gave the queued request; 0 means none yet or cleared, and the
	 * receiver ignores broadcasts for any other id.
	 */
	private long _enqueue;
	private String _url;
	private String _filename;
	private IDownload _listener;
	private boolean _spinner;
	private ModalProgressDialog _mProgressDialog;
	private String _title;
	private String _description;
	private String _paused;
	/**
	 * Loop condition for the poll thread and gate for the receiver; it is static, so every
	 * Download instance shares it.
	 */
	private static boolean _isDownloading;
	/**
	 * Set and cleared only inside UpdateSpinner, so it follows the pause shown in the dialog and
	 * picks the poll interval.
	 */
	private boolean _wasPaused;
	/**
	 * Total size in bytes, recorded from the first update that reports a positive total; 0 until
	 * then.
	 */
	private long _length;
	
	private static final String LOG_TAG = "Download";

	public Download(final String url, String filename, IDownload listener, final String title, final String description, final String paused, final boolean spinner)
	{
		_url = url;
		_filename = filename;
		_listener = listener;
		_title = title;
		_description = description;
		_paused = paused;
		_spinner = spinner;
		_wasPaused = false;
		_isDownloading = true;
		_length = 0;
		
		_receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
				{
					long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					
					if (id == _enqueue)
					{
						// A completion broadcast triggers an immediate check instead of waiting
						// for the next poll; the check is skipped once polling has ended.
						if (_isDownloading)
							_isDownloading = UpdateStatus();
					}
				}
			}
		};
		
		final Activity activity = MainActivity.getContext();
		
		activity.registerReceiver(_receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		_downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
		
		try
		{
			// Creates a request for the URL provided
			//
			final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_url))
							.setAllowedOverRoaming(false)
							.setTitle(_title)
							.setDescription(_description)
							.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, _filename);

			// Enqueues a download and saves the id
			//
			_enqueue = _downloadManager.enqueue(request);
	
			if (_spinner)
				ShowSpinner();
		}
		catch (final IllegalStateException e)
		{
			// No poll thread is started on this path, but the receiver is already registered, so
			// the caller still needs onDestroy to unregister it.
			_listener.onFailed("", 0, 0, "ERROR_SETTING_DESTINATION", "assets_download_error_message");
			return;
		}
		
		/*
		 * This thread will go through a loop until the download is complete
		 */

		final Thread downloadThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The sleep comes before each check, so the first status read happens about a
				// second after enqueue.
				while (_isDownloading)
				{
					try
					{
						// If we're paused, only hit the resources every 3 seconds
						//
						Thread.sleep(_wasPaused ? 3000 : 1000);
						
						// If the condition has changed, don't try to UpdateStatus
						//
						if (_isDownloading)
							_isDownloading = UpdateStatus();
					}
					catch (final Exception e)
					{
						e.getLocalizedMessage();
					}
				}
			} 
		});
		downloadThread.start();
	}
	
	private void HideSpinner()
	{
		if (_mProgressDialog != null)
			_mProgressDialog.dismiss();
	}
	
	private void ShowSpinner()
	{
		// Only when the spinner is enabled
		if (_spinner)
		{
			_mProgressDialog = new ModalProgressDialog(MainActivity.getContext());
			_mProgressDialog.setTitle(_title);
			_mProgressDialog.setMessage(_description);
			_mProgressDialog.setIndeterminate(true);
			_mProgressDialog.setProgressNumberFormat("%d MiB / %d MiB");
			_mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_mProgressDialog.setCancelable(false);
			_mProgressDialog.show();
		}
	}
	
	private void UpdateSpinner(final long bytes_current, final long bytes_total, final boolean paused, final String reason)
	{
		if (_mProgressDialog != null)
		{
			final Activity activity = MainActivity.getContext();
			
			// Dialog changes must run on the UI thread, while UpdateSpinner is called from the
			// poll thread or the receiver.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Once we know the total size, set it
					//
					if (_length == 0 && bytes_total > 0)
					{
						// Sizes are shown in MiB by integer division by 1048576 (2^20); for
						// example, a 52,428,800-byte total gives a maximum of 50.
						_mProgressDialog.setMax(bytes_total / 1048576);
						_length = bytes_total;
					}

					// Update progress value after we receive the length
					//
					if (bytes_current > 0 && _length > 0)
						_mProgressDialog.setProgress(bytes_current / 1048576);

					// If we're paused, and not yet paused, set title to reflect that we're paused
					//
					if (paused && !_wasPaused)
					{
						// Runs only on the first paused update; later paused polls keep this title
						// until a running update resets it.
						_mProgressDialog.setTitle(_title + " - " + _paused + ": "+reason);
						_wasPaused = true;
					}
					
					// If we're not paused, reset title if we've been paused
					//
					if (!paused && _wasPaused)
					{
						_mProgressDialog.setTitle(_title);
						_wasPaused = false;
					}
				}
			});
		}
	}
	
	private boolean UpdateStatus()
	{
		// Stays false, which ends polling, when the query yields no row or there is no listener.
		boolean result = false;
		String localFilename = "";
		
		//  Checks the download status
		//
		final DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(_enqueue);
		final Cursor c = _downloadManager.query(query);
		
		if (c != null && c.moveToFirst() && _listener != null)	
		{
			result = true;

			final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			localFilename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			final long bytes_current = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			final long bytes_total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

			// Download successful
			//
			if (DownloadManager.STATUS_SUCCESSFUL == status)
			{
				URI uri = null;
				try
				{
					uri = new URI(localFilename);
				}
				catch (final URISyntaxException e)
				{
					// Do nothing
				}
				// The listener gets the file-system path of the local URI, not the URI string
				// itself.
				_listener.onCompleted(uri.getPath(), bytes_current, bytes_total);
				HideSpinner();
				result = false;
			}
			// Download Failed
			//
			else if (DownloadManager.STATUS_FAILED == status)
			{
				final String reason = c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
				_listener.onFailed(localFilename, bytes_current, bytes_total, reason, "assets_download_error_message");
				HideSpinner();
				result = false;
			}
			else
			{
				// Download paused
				//
				if (DownloadManager.STATUS_PAUSED == status)
				{
					// The reason column is read as an int to test for the space code, and read
					// again as a string for the listener.
					final int reasonCode = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
					
					// ERROR_INSUFFICIENT_SPACE
					//
					if (reasonCode == 1006)
					{
						// Removes the queued download before reporting failure; any other pause
						// reason keeps polling.
						_downloadManager.remove(_enqueue);
						_listener.onFailed(localFilename, bytes_current, bytes_total, "ERROR_INSUFFICIENT_SPACE", "assets_download_error_message_size");
						HideSpinner();
						result = false;
					}
					else
					{
						final String reason = c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
						_listener.onPaused(localFilename, bytes_current, bytes_total, reason);
						UpdateSpinner(bytes_current, bytes_total, true, reason);
					}
				}
				else
				{
					// Download progress
					//
					if (DownloadManager.STATUS_RUNNING == status)
					{
						_listener.onProgress(localFilename, bytes_current, bytes_total);
						UpdateSpinner(bytes_current, bytes_total, false, null);
					}
					else
					{
						// Download pending
						//
						if (DownloadManager.STATUS_PENDING == status)
						{
							// Pending reports only the filename and leaves the dialog alone; a
							// status that matches no branch still returns true, so polling
							// continues.
							_listener.onPending(localFilename);
						}
					}
				}
			}
			c.close();
		}
		
		return result;
	}
	
	/**
	 * Removes the download if it is still queued and resets the id so that a second call skips the
	 * remove, then unregisters the receiver.
	 */
	public void Clear()
	{
		if (_enqueue != 0)
		{
			_downloadManager.remove(_enqueue);
			_enqueue = 0;
		}
		
		onDestroy();
	}
	
	public void onDestroy()
	{
		// Nulling the receiver makes later calls skip unregistering, since unregistering a
		// receiver twice throws.
		final Activity activity = MainActivity.getContext();
		
		if (_receiver != null && activity != null)
		{
			activity.unregisterReceiver(_receiver);
			_receiver = null;
		}
	}
}

/*
 * Checks a license by downloading a JSON file from the URL in the license_url resource string and
 * reading a boolean from it. checkLicense stores the SKU and starts a Download without a spinner.
 * That download's listener ignores pending, progress and pause, and acts only on completion or
 * failure. On completion the file is read and deleted, and the boolean stored under the key named
 * by the licenser resource becomes the result, reported through onLicenseChecked and then
 * onLicenseCheckEnd. On failure the SKU is reported as unlicensed. sLicenser is set only by
 * initialize.
 */
package com.torrolio.framework;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

//=================================
// JBG Licensing
//=================================
public final class JBGLicenseManager implements ILicenseManager 
{
	private ILicenseListener mListener;
	private String sSku;
	private Download mDownload;
	private String sLicenser;
	
	private static final String LOG_TAG = "JBGLicenseManager";
	 
	/**
	 * Reads the whole file as one string with line breaks dropped, then deletes it after a full
	 * read; returns an empty string if the file is missing or unreadable.
	 */
	private String readTextFile(final String paramFile)
	{
		String text = "";
		
		try 
		{
			final File file = new File(paramFile);

			if (file != null) 
			{
				final InputStream inputStream = new FileInputStream(file);

				if ( inputStream != null ) 
				{
					final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

					String receiveString = "";
					final StringBuilder stringBuilder = new StringBuilder();

					while ((receiveString = bufferedReader.readLine()) != null) 
					{
						stringBuilder.append(receiveString);
					}
					
					text = stringBuilder.toString();

					inputStream.close();
				}
				
				file.delete();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(LOG_TAG, "File not found: " + e.toString());
		} 
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Can not read file: " + e.toString());
		}
		
		return text;
	}

	@Override
	public boolean IsSupported()
	{
		return true;
	}
	
	@Override
	public void initialize(ILicenseListener paramListener)
	{
		mListener = paramListener;
		// The listener is told that initialization succeeded before the licenser key is fetched
		// from resources.
		mListener.onInitializeComplete(true);
        sLicenser = ResourceManager.instance.getResourceString("licenser");
	}
	
	@Override
	public void setListener(ILicenseListener paramListener)
	{
		mListener = paramListener;
	}
	
	@Override
	public void unInitialize()
	{
		if( mListener != null )
		{
			mListener.onUninitializeComplete();
			mListener = null;
		}
	}
	
	@Override
	public void checkLicense(String paramSku)
	{
		sSku = paramSku;
		
        final IDownload downloadListener = new IDownload()
        {
			@Override
			public void onPending(String filename)
			{
			}

			@Override
			public void onProgress(String filename, long bytes_current, long bytes_total)
			{
			}

			@Override
			public void onPaused(String filename, long bytes_current, long bytes_total, String reason)
			{
			}

			@Override
			public void onCompleted(String filename, long bytes_current, long bytes_total)
			{
		        // An empty text from a failed read makes the JSONObject constructor throw, so the
		        // result stays false.
		        final String jsonText = readTextFile(filename);
				boolean isLicensed = false;
				
		        try 
				{
					final JSONObject jsonObject = new JSONObject(jsonText);
					// optBoolean yields false when the key is absent, so a missing entry means
					// unlicensed.
					isLicensed = jsonObject.optBoolean(sLicenser);
				} 
		        catch (JSONException e) 
		        {
					e.printStackTrace();
				}
		        
		        if( mListener != null )
		        {
		        	mListener.onLicenseChecked(sSku, isLicensed, "");
		        	mListener.onLicenseCheckEnd();
		        }
				else
					Log.e(LOG_TAG, "Error: License Listener is null!");
		        
				// Unregisters the download's broadcast receiver once the result has been
				// delivered.
				mDownload.onDestroy();
			}

			@Override
			public void onFailed(String filename, long bytes_current, long bytes_total, String reason, String text)
			{
				if( mListener != null )
				{
					mListener.onLicenseChecked(sSku, false, "");
					mListener.onLicenseCheckEnd();
				}
				else
					Log.e(LOG_TAG, "Error: License Listener is null!");
				
				mDownload.onDestroy();
			}
        };

        // Hook up to the asset download manager
		final String url = ResourceManager.instance.getResourceString("license_url");
		final String filename = ResourceManager.instance.getResourceString("license_file");
		final String title = "";
		final String description = "";
		final String pausedText = "";
		final boolean spinner = false;
		// With an empty title, description and pause text and the spinner off, the download shows
		// no dialog; the constructor enqueues it and starts polling at once.
		mDownload = new Download(url, filename, downloadListener, title, description, pausedText, spinner);
	}
}

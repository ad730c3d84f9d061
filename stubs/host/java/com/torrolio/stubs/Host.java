/*
 * The host's part of a launch, as Android would do it: Robolectric stands in for the device.
 */
package com.torrolio.stubs;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.torrolio.jbgplayer.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;

public final class Host
{
	private Host() {}

	/**
	 * Creates, starts and resumes MainActivity with whatever is installed, on a device whose
	 * storage has room (Robolectric's storage reports none free until told).
	 */
	public static ActivityController<MainActivity> launch()
	{
		ShadowStatFs.registerStats("/", 1000, 1000, 1000);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * The engine's view in the activity's main layout, or null before the engine starts.
	 */
	public static GLSurfaceView engineView(Activity activity)
	{
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			if (layout.getChildAt(i) instanceof GLSurfaceView)
			{
				return (GLSurfaceView) layout.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Leaves the file the asset install ends with, so the engine starts at once, then launches.
	 */
	public static ActivityController<MainActivity> launchInstalled()
	{
		try
		{
			new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets.json").createNewFile();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return launch();
	}
}

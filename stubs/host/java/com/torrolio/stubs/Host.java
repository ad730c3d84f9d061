/*
 * The host's part of a launch, as Android would do it: Robolectric stands in for the device.
 */
package com.torrolio.stubs;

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

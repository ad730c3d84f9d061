/*
 * The start command: Robolectric is this program's Android device here. It serves the game's
 * assets from the local content stand-in, launches MainActivity (create, start, resume), delivers
 * the key presses named in the system property "keys" (comma-separated key names such as DPAD_UP
 * or BUTTON_A, each a down and an up, as a remote would), then pauses, stops and destroys the
 * activity. The engine stand-in prints each call it receives as "engine: ...".
 * Run through surefire: see README.md.
 */
package com.torrolio.stubs;

import android.os.Looper;
import android.view.KeyEvent;

import com.torrolio.jbgplayer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		ContentServer.start();
		try
		{
			ActivityController<MainActivity> controller = Host.launch();
			MainActivity activity = controller.get();

			// The engine's view joins the layout once the assets are in place.
			for (int waited = 0; Host.engineView(activity) == null && !activity.isFinishing() && waited < 30000; waited += 20)
			{
				// On a device the main looper runs by itself; under Robolectric's paused looper it
				// runs only when idled here.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.println("host: engine view " + (Host.engineView(activity) != null ? "started" : "not started"));

			for (String name : System.getProperty("keys", "").split(","))
			{
				if (name.trim().isEmpty())
				{
					continue;
				}
				int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim());
				System.out.println("host: key " + name.trim() + " (" + keyCode + ")");
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
				shadowOf(Looper.getMainLooper()).idle();
			}

			controller.pause().stop().destroy();
			System.out.println("host: destroyed");
		}
		finally
		{
			ContentServer.stop();
		}
	}
}

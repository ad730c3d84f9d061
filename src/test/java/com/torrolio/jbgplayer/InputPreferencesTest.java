/*
 * Checks the engine's preference and text-input calls through a running MainActivity. The engine's
 * journal shows which NativeOnChar and NativeOnKey calls arrived. The tests cover preferences kept
 * across a relaunch, soft-keyboard typing, the console dialog with its length limit, and the Back
 * override.
 */
package com.torrolio.jbgplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.torrolio.stubs.Host;
import com.torrolio.stubs.engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InputPreferencesTest
{
	/**
	 * Engine-side entry point whose calls reach the JNIInputManager singleton.
	 */
	private final JNIInput mInput = new JNIInput();

	@Before
	public void setUp()
	{
		Engine.clear();
	}

	@After
	public void tearDown()
	{
		// JNIInputManager is a singleton, so its flags and any open dialog would otherwise leak
		// into the next test.
		mInput.setBackButtonHandler(false);
		mInput.setConsoleMode(false);
		JNIInputManager.getInstance().closeConsoleInput();
	}

	/** The NativeOnChar and NativeOnKey lines that reached the engine, in order. */
	private static List<String> typed()
	{
		List<String> lines = new ArrayList<String>();
		for (String line : Engine.journal())
		{
			if (line.startsWith("NativeOnChar") || line.startsWith("NativeOnKey"))
			{
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void preferenceOutlastsRelaunchAndIsRemoved()
	{
		ActivityController<MainActivity> first = Host.launchInstalled();
		JNISharedPreferences prefs = new JNISharedPreferences();
		// A key that was never set reads as "".
		assertEquals("", prefs.getPreference("player"));
		prefs.setPreference("player", "Alex");
		// The value is read again after a full relaunch from the app's preferences file.
		first.pause().stop().destroy();

		Host.launchInstalled();
		assertEquals("Alex", prefs.getPreference("player"));
		prefs.removePreference("player");
		assertEquals("", prefs.getPreference("player"));
	}

	@Test
	public void softKeyboardSendsTypedCharactersAndEnter()
	{
		MainActivity activity = Host.launchInstalled().get();
		mInput.getKeyboardInput("", "Name", "Who are you?", false, "Done", 12);
		// getKeyboardInput posts its work with runOnUiThread, so the main looper must run before
		// the view has focus.
		shadowOf(Looper.getMainLooper()).idle();

		GLView view = activity.mGLView;
		assertTrue(view.isFocused());
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// A new input connection stands for the keyboard typing into the engine view.
		InputConnection ic = view.onCreateInputConnection(new EditorInfo());
		ic.commitText("h", 1);
		ic.commitText("i", 1);
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

		// 'h' and 'i' arrive as their character codes, Delete as key 8 and Enter as key 13, each
		// as a press and a release.
		assertEquals(Arrays.asList("NativeOnChar 104", "NativeOnChar 105", "NativeOnKey true 8", "NativeOnKey false 8",
				"NativeOnKey true 13", "NativeOnKey false 13"), typed());
	}

	@Test
	public void consoleDialogSendsItsTextOnItsButton()
	{
		Host.launchInstalled();
		mInput.setConsoleMode(true);
		// The default "Al" with a limit of 3: appending "ex" would make "Alex", but the length
		// filter keeps "Ale", hence the three characters 65, 108 and 101.
		mInput.getKeyboardInput("Al", "Name", "Who are you?", false, "Send", 3);
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("Al", edit.getText().toString());
		edit.append("ex");
		Button send = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Send", send.getText().toString());
		send.performClick();

		// Waits up to 2000 ms for the Enter release, the last line the button sends, before
		// checking the whole sequence.
		assertNotNull(Engine.await("NativeOnKey false 13", 2000));
		assertEquals(Arrays.asList("NativeOnChar 65", "NativeOnChar 108", "NativeOnChar 101",
				"NativeOnKey true 13", "NativeOnKey false 13"), typed());
		// The dialog closes through its button.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backButtonOverrideKeepsActivityAlive()
	{
		MainActivity activity = Host.launchInstalled().get();
		mInput.setBackButtonHandler(true);
		// With the override on, Back goes to the engine instead of finishing the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(activity.isFinishing());
		assertNotNull(Engine.await("NativeOnKey true " + KeyEvent.KEYCODE_BACK, 2000));
	}
}

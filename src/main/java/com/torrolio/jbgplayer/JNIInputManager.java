package com.torrolio.jbgplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Text entry for the engine: the soft keyboard over the GLView on a touch device, or a dialog
 * with a text field in console mode. Both send the text through MainActivity.onChar and Enter as
 * key 13. Also holds the engine's back-button override.
 */
public class JNIInputManager
{
	private static final String LOG_TAG = JNIInputManager.class.getSimpleName();
	/**
	 * The action that asks for a multi-line text field: Enter then reaches the engine as key 13
	 * instead of closing the keyboard.
	 */
	private static final String ACTION_MULTILINE = "multiline";

	/**
	 * Created on first use and shared by every caller; its flags and open dialog outlive any one
	 * activity.
	 */
	private static JNIInputManager mInstance = null;

	private boolean bBackButtonOverride = false;
	private boolean bConsoleMode = false;
	private AlertDialog mConsoleDialog = null;

	public static synchronized JNIInputManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new JNIInputManager();
		}
		return mInstance;
	}

	private JNIInputManager()
	{
	}

	public void getKeyboardInput(final String defaultText, final String title, final String description, final boolean clearOnFocus, final String action, final int maxLength)
	{
		// MainActivity.onCreate must have run first, since getContext is null before it.
		final MainActivity activity = (MainActivity) MainActivity.getContext();
		// The engine may call from any thread, but views and dialogs must be touched on the UI
		// thread. The console-mode flag is read when the runnable runs, not when this is called.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (bConsoleMode)
				{
					showConsoleInput(activity, defaultText, title, description, clearOnFocus, action, maxLength);
				}
				else
				{
					showSoftKeyboard(activity, action);
				}
			}
		});
	}

	private void showSoftKeyboard(MainActivity activity, String action)
	{
		GLView view = activity.mGLView;
		// The action is compared ignoring case. Any other action, null included, gives single-line
		// mode.
		view.setMultilineTextfieldMode(ACTION_MULTILINE.equalsIgnoreCase(action));
		// showSoftInput acts only on a focused view, so focus is taken first.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The input connection reads the multi-line mode when it is made.
		imm.restartInput(view);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	private void showConsoleInput(final MainActivity activity, String defaultText, String title, String description, boolean clearOnFocus, String action, int maxLength)
	{
		// Only one console dialog is open at a time; an earlier one is dismissed before the new
		// one is built.
		closeConsoleInput();

		final EditText edit = new EditText(activity);
		edit.setSingleLine(true);
		// The filter also cuts the default text. With a limit of 3, "Al" plus typed "ex" becomes
		// "Ale".
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		edit.setText(defaultText);
		if (clearOnFocus)
		{
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						edit.setText("");
						// The field is cleared on the first focus only; later focus keeps what was
						// typed.
						edit.setOnFocusChangeListener(null);
					}
				}
			});
		}

		mConsoleDialog = new AlertDialog.Builder(activity).create();
		mConsoleDialog.setTitle(title);
		mConsoleDialog.setMessage(description);
		mConsoleDialog.setView(edit);
		mConsoleDialog.setButton(DialogInterface.BUTTON_NEUTRAL, action, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Cleared before the text is sent, so a later closeConsoleInput does not dismiss a
				// dialog its button already closed.
				mConsoleDialog = null;
				String text = edit.getText().toString();
				// Each UTF-16 char is sent on its own, so a surrogate pair arrives as two calls.
				for (int c = 0; c < text.length(); c++)
				{
					activity.onChar(text.charAt(c));
				}
				// Enter goes through the activity's key handlers as key 13, not as KEYCODE_ENTER,
				// so the engine sees 13 down then up.
				activity.onKeyDown(13, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				activity.onKeyUp(13, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			}
		});
		// Like MessageBoxManager's dialogs, it closes only through its button (or CloseVirtualKeyboard).
		mConsoleDialog.setCanceledOnTouchOutside(false);
		// Back cannot dismiss it either.
		mConsoleDialog.setCancelable(false);
		mConsoleDialog.show();
	}

	/**
	 * Closes the console-mode text dialog if it is open.
	 */
	public void closeConsoleInput()
	{
		// This does nothing when no dialog is open, so it can be called at any time.
		if (mConsoleDialog != null)
		{
			mConsoleDialog.dismiss();
			mConsoleDialog = null;
		}
	}

	/**
	 * When true, Back reaches the engine instead of finishing the activity.
	 */
	public void setBackButtonHandler(boolean backButtonOverride)
	{
		bBackButtonOverride = backButtonOverride;
	}

	public boolean getBackButtonHandler()
	{
		return bBackButtonOverride;
	}

	/**
	 * This is read at the next getKeyboardInput; an open keyboard or dialog is left as it is.
	 */
	public void setConsoleMode(boolean isInConsoleMode)
	{
		bConsoleMode = isInConsoleMode;
	}
}

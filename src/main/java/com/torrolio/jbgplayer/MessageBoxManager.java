package com.torrolio.jbgplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.Semaphore;

/**
 * Displays dialogs in a thread safe manner.
 *
 */
public class MessageBoxManager {

	private static final String LOG_TAG = MessageBoxManager.class.getSimpleName();

	/**
	 * This is a fair binary semaphore guarding the _isDialogOpen check-then-set in the
	 * single-button-handler and two-button methods.
	 */
	static final Semaphore dialogSem = new Semaphore(1,true);
	
	private static MessageBoxManager mInstance = null;
	
	/**
	 * The first constructed instance becomes the shared one. Later constructions do not replace
	 * it.
	 */
	public MessageBoxManager(){
		if(mInstance == null){
			mInstance = this;
		}
	}

	/**
	 * Notifies listener when onStopCall() is requested.
	 *
	 */
    protected interface OnStopCallback {
    		public void onStopCall();
    }
    
    // ensures that two dialogs aren't in existence at the same time.
    private static boolean _isDialogOpen = false;
    /**
     * Clears the open flag whenever a guarded dialog stops, so dismissing it by any path allows the
     * next guarded dialog.
     */
    private static OnStopCallback _onstop = new OnStopCallback() {                
            @Override
            public void onStopCall() {
            	_isDialogOpen = false;
            }
    };
    
    // used by this class to notify listener when the dialog is being detroyed.
    private static class CustomAlertDialog extends AlertDialog {
    	public CustomAlertDialog(Context context, OnStopCallback callback) {
    		super(context); 
    		_callback = callback;
    	}

    	/**
    	 * The callback runs before the superclass stop handling.
    	 */
    	protected void onStop() {
    		if(_callback != null) {
    			_callback.onStopCall();
    		}
    		super.onStop();
    	}

    	protected OnStopCallback _callback;
    }
    
    // helper function to consistently display a dialog across all Android dialog functions in the library.
    private static AlertDialog MessageBoxImpl( String title, String message, OnStopCallback onstop) {
		Activity activity = MainActivity.getContext();

		CustomAlertDialog dlg = new CustomAlertDialog(activity, onstop);
		dlg.setTitle(title);
		dlg.setMessage(message);
		return dlg;
    }

    /**
     * This opens a simple dialog box in a thread safe manner with an optional "ok" button.
     * Does not block GUI thread.
     *
     * @param title The title of the dialog box
     * @param message The message body of the dialog box
     * @param show_ok_button if this is true, adds an "OK" button, otherwise, does not.
     */
	public static void MessageBox(final String title, final String message, final boolean show_ok_button) {
		Activity activity = MainActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
                final AlertDialog dlg = MessageBoxImpl(title, message, null);

                if(show_ok_button) {
                    dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // do nothing
                        }
                    });
                }

                dlg.show();
			}
		});
	}

    /**
     * This opens a simple dialog box with a single button in a thread safe manner.
     * The dialog is created on the gui thread.
     *
     * @param title The title of the dialog box
     * @param message The message body of the dialog box
     * @param buttonText The text to display in the button
     */
	public static void MessageBox_Button(final String title, final String message, final String buttonText) {
		Activity activity = MainActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				MessageBox_Button_ui(title, message, buttonText);
			}
		});
	}

    /**
     * This opens a simple dialog box with a single button of the set title with a custom click handler.
     *
     * @param title The title of the dialog box
     * @param message The message body of the dialog box
     * @param buttonText The text to display in the button
     */
    public static AlertDialog MessageBox_Button_handler(String title, String message, String buttonText, DialogInterface.OnClickListener handler) {

        AlertDialog dlg = null;

        dialogSem.acquireUninterruptibly();

        if (!_isDialogOpen) {
            dlg = MessageBoxImpl(title, message, _onstop);
            dlg.setButton(DialogInterface.BUTTON_NEUTRAL, buttonText, handler);
            // The dialog can only be closed with its button, so the open flag is not left stale by
            // an outside tap or back press.
            dlg.setCanceledOnTouchOutside(false);
            dlg.setCancelable(false);
            dlg.show();

            _isDialogOpen = true;
        }
        dialogSem.release();

        return dlg;
    }

    /**
     * This is an internal method.  It should not be called directly except by MessageBox_Button.
     * This opens a simple dialog box with a single button of the set title.
     *
     * @param title The title of the dialog box
     * @param message The message body of the dialog box
     * @param buttonText The text to display in the button
     */
	public static void MessageBox_Button_ui(String title, String message, String buttonText) {
        MessageBox_Button_handler(title, message, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clears the flag on click. The stop callback clears it again when the dialog
                // closes.
                _isDialogOpen = false;
            }
        });
	}

    /**
     * This opens a double option dialog box in a thread safe manner.
     *
     * @param title The title of the dialog box
     * @param message The message body of the dialog box
     * @param button1 the text within the first button
     * @param button2 the text within the second button
     * @param button1_listener a listener to attach to the first button
     * @param button2_listener a listener to attach to the second button
     */
	public static AlertDialog MessageBox_Buttons(String title, String message, String button1, String button2, DialogInterface.OnClickListener button1_listener, DialogInterface.OnClickListener button2_listener) {
		AlertDialog dlg = null;

        dialogSem.acquireUninterruptibly();

        if (!_isDialogOpen) {
            dlg = MessageBoxImpl(title, message, _onstop);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, button1, button1_listener);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, button2, button2_listener);
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
            dlg.show();

            _isDialogOpen = true;
        }
        dialogSem.release();

        return dlg;
	}

    /**
     * Get an instance of the message box manager.
     */
    public static MessageBoxManager getInstance(){
    	if(mInstance != null){
    		return mInstance;
    	}

    	return new MessageBoxManager();
    }

    /**
     * Opens a simple message box with an optional button.
     *
     * @param title The title of the dialog box.
     * @param message The message body of the dialog box.
     * @param button The text to display in the button
     * @param finish If true, finish the activity when the button is pressed.
     */
	public void MessageBox(final String title, final String message, final String button, final Boolean finish) {
		final Activity activity = MainActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
                final AlertDialog dlg = MessageBoxImpl(title, message, null);

                if (button != null) {
                    dlg.setButton(DialogInterface.BUTTON_NEUTRAL, button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (finish) {
                                activity.finish();
                            }
                        }
                    });
                }
                
                dlg.show();
			}
		});
	}

    public void MessageBox(final String title, final String message, final String button) {
        MessageBox(title, message, button, false);
    }
}

/*
 * Passes keyboard-input, back-button and console-mode requests from native code to the
 * JNIInputManager singleton, without keeping any state.
 */
package com.torrolio.jbgplayer;

public class JNIInput
{
    /**
     * The maxLength and clearOnFocus options go through unchanged.
     */
    public void getKeyboardInput(final String defaultText, final String title, final String description, final boolean clearOnFocus, final String action, int maxLength)
    {
        JNIInputManager.getInstance().getKeyboardInput(defaultText, title, description, clearOnFocus, action, maxLength);
    }
	
	public void setBackButtonHandler(boolean backButtonOverride)
	{
		JNIInputManager.getInstance().setBackButtonHandler(backButtonOverride);
	}
	
    public void setConsoleMode(boolean isInConsoleMode)
    {
        JNIInputManager.getInstance().setConsoleMode(isInConsoleMode);
    }
}

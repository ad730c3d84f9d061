/*
 * Turns Android key and motion events into one button bitmask per input device and sends the whole
 * mask to native code each time it changes. Key events go through GetGamePadKeyFlag to pick a bit.
 * A down sets that bit and an up clears it, and each sends only when the bit actually changes, so
 * key repeats send nothing new. Hat and stick motion from devices that are not remotes is
 * thresholded into d-pad presses and releases on the same mask. onPause zeroes and reports every
 * stored mask, while reset zeroes them without reporting. Every update in this class reports
 * player 0.
 */
package com.torrolio.jbgplayer;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class Controller {
    /**
     * Each button is one bit of the mask sent to NativeOnGamepadUpdate. For example, A and LEFT
     * held together give 0x4000 | 0x80 = 0x4080.
     */
    static final int GAME_PAD_BUTTON_NONE = 0x0;
    static final int GAME_PAD_BUTTON_L3 = 0x1 << 1;
    static final int GAME_PAD_BUTTON_R3 = 0x1 << 2;
    static final int GAME_PAD_BUTTON_START = 0x1 << 3;
    static final int GAME_PAD_BUTTON_UP = 0x1 << 4;
    static final int GAME_PAD_BUTTON_RIGHT = 0x1 << 5;
    static final int GAME_PAD_BUTTON_DOWN = 0x1 << 6;
    static final int GAME_PAD_BUTTON_LEFT = 0x1 << 7;
    static final int GAME_PAD_BUTTON_L2 = 0x1 << 8;
    static final int GAME_PAD_BUTTON_R2 = 0x1 << 9;
    static final int GAME_PAD_BUTTON_L1 = 0x1 << 10;
    static final int GAME_PAD_BUTTON_R1 = 0x1 << 11;
    static final int GAME_PAD_BUTTON_Y = 0x1 << 12;
    static final int GAME_PAD_BUTTON_B = 0x1 << 13;
    static final int GAME_PAD_BUTTON_A = 0x1 << 14;
    static final int GAME_PAD_BUTTON_X = 0x1 << 15;
    static final int GAME_PAD_BUTTON_SELECT = 0x1 << 20;
    static final int GAME_PAD_BUTTON_MENU = 0x1 << 21;
    static final int GAME_PAD_BUTTON_BACK = 0x1 << 22;

    public static final String LOG_TAG = "Controller";

    public static final String sCONTROLLERCONNECT = "Controller Detected";
    public static final String sCONTROLLERCONNECTMSG = "New controller detected";

    public static final String sOK = "Ok";

    public static final String sCONTROLLERDISCONNECT = "Controller Disconnect";
    public static final String sCONTROLLERDISCONNECTMSG = "Activate and pair controller to continue";


    private static boolean bHandled = false;
    private static int playerNumber = 0;

    /**
     * Maps a device id to its current button mask. Ids not yet seen read as 0.
     */
    private SparseIntArray mInputDeviceButtons = new SparseIntArray();
    private Boolean bActive = true;
    /**
     * Stick values within plus or minus 0.15 count as centred and release the held d-pad
     * directions on that axis.
     */
    private static final float JOYSTICK_DEAD_ZONE = 0.15f;

    private static native void NativeOnGamepadUpdate(int nPlayer, int keyFlags);

    private static final boolean bDisplayDialogOnConnect = false;
    private static final boolean bDisplayDialogOnDisconnect = false;

	static native void NativeOnKey(boolean bDown, int keyCode);


	static native void NativeOnTouch(int action, int pointerId, float x, float y);

    /**
     * Returns true only for a non-null device that reports the d-pad source and a non-alphabetic
     * keyboard. onGenericMotionEvent ignores such devices.
     */
    private boolean isDeviceARemote( InputDevice inputDevice )
    {
        boolean bReturn = false;
        if ( null != inputDevice )
        {
            int deviceSources = inputDevice.getSources();
            int keyboardType = inputDevice.getKeyboardType();

            // A d-pad device with a non-alphabetic keyboard is treated as a remote
            if ( ( deviceSources & ( InputDevice.SOURCE_DPAD ) ) == ( InputDevice.SOURCE_DPAD ) )
            {
                if ( keyboardType == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC )
                {
                    bReturn = true;
                }

            }

        }
        return bReturn;

    }

    private int getPlayerNumFromDeviceId(int id) {
        return 0;
    }

    /**
     * Maps a key code to one button bit, or to GAME_PAD_BUTTON_NONE for any key not listed. Letter
     * keys share flags with the matching gamepad buttons, and Enter and d-pad centre both give A.
     */
    public int GetGamePadKeyFlag(int keyCode) {
        int keyFlag = GAME_PAD_BUTTON_NONE;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                keyFlag = GAME_PAD_BUTTON_A;
                break;

            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_BUTTON_A:
                keyFlag = GAME_PAD_BUTTON_A;
                break;

            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_BUTTON_B:
                keyFlag = GAME_PAD_BUTTON_B;
                break;

            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_BUTTON_X:
                keyFlag = GAME_PAD_BUTTON_X;
                break;

            case KeyEvent.KEYCODE_Y:
            case KeyEvent.KEYCODE_BUTTON_Y:
                keyFlag = GAME_PAD_BUTTON_Y;
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                keyFlag = GAME_PAD_BUTTON_L1;
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                keyFlag = GAME_PAD_BUTTON_R1;
                break;

            case KeyEvent.KEYCODE_BUTTON_L1:
                keyFlag = GAME_PAD_BUTTON_L1;
                break;

            case KeyEvent.KEYCODE_BUTTON_R1:
                keyFlag = GAME_PAD_BUTTON_R1;
                break;

            case KeyEvent.KEYCODE_BUTTON_L2:
                keyFlag = GAME_PAD_BUTTON_L2;
                break;

            case KeyEvent.KEYCODE_BUTTON_R2:
                keyFlag = GAME_PAD_BUTTON_R2;
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                keyFlag = GAME_PAD_BUTTON_L3;
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                keyFlag = GAME_PAD_BUTTON_R3;
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                keyFlag = GAME_PAD_BUTTON_START;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyFlag = GAME_PAD_BUTTON_LEFT;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                keyFlag = GAME_PAD_BUTTON_UP;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyFlag = GAME_PAD_BUTTON_RIGHT;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyFlag = GAME_PAD_BUTTON_DOWN;
                break;

            case KeyEvent.KEYCODE_MENU:
                // The break sits inside the if, so control falls through to the BACK case only
                // when the platform is OUYA.
                if( !Platform.GetPlatformId().equals( Platform.PLATFORM_OUYA ) ) {
                    keyFlag = GAME_PAD_BUTTON_MENU;
                    break;
                }
                // On OUYA the menu key acts as back
            case KeyEvent.KEYCODE_BACK:
                keyFlag = GAME_PAD_BUTTON_BACK;
                break;
        }

        return keyFlag;
    }

    public void UpdateGamepadDown(int keyCode, KeyEvent event) {
        InputDevice inputDevice = event.getDevice();
        // Uses the device id when the event has a device, otherwise the id stored on the event.
        final int id = inputDevice != null ? inputDevice.getId() : event.getDeviceId();

        // Negative ids are folded into id 0, so all of them share one mask entry.
        final int deviceId = id < 0 ? 0 : id;

        int buttons = mInputDeviceButtons.get(deviceId, 0x0);
        int newFlag = GetGamePadKeyFlag(keyCode);

        // An unmapped key has flag 0, which always passes this test, so it re-sends the unchanged
        // mask.
        if( (buttons & newFlag) == 0 ) {
            buttons |= newFlag;
            mInputDeviceButtons.put(deviceId, buttons);
            NativeOnGamepadUpdate(0, buttons);
        }
    }

    public void UpdateGamepadUp(int keyCode, KeyEvent event) {
        InputDevice inputDevice = event.getDevice();
        final int id = inputDevice != null ? inputDevice.getId() : event.getDeviceId();

        final int deviceId = id < 0 ? 0 : id;

        int buttons = mInputDeviceButtons.get(deviceId, 0x0);
        int newFlag = GetGamePadKeyFlag(keyCode);

        // The NONE test stops unmapped keys from sending anything. XOR clears the bit because the
        // bit is known to be set here, e.g. 0x4080 ^ 0x80 = 0x4000.
        if( newFlag != GAME_PAD_BUTTON_NONE && (buttons & newFlag) != 0 ) {
            buttons ^= newFlag;
            mInputDeviceButtons.put(deviceId, buttons);
            NativeOnGamepadUpdate(0, buttons);
        }
    }

    public void onDestroy()
    {
        // Drops every device entry, so later events start again from an empty mask.
        mInputDeviceButtons.clear();
    }

    /**
     * Returns true when the event was consumed: either a trigger press, or a deflection of at
     * least 0.85 that becomes a d-pad press. Events from remotes return false and change nothing.
     */
    public boolean onGenericMotionEvent( MotionEvent event )
    {
        boolean bMotionHandled = false;
        InputDevice inputDevice = event.getDevice();
        final int id = inputDevice != null ? inputDevice.getId() : event.getDeviceId();

        final int deviceId = id < 0 ? 0 : id;

        boolean bIsARemote = isDeviceARemote( inputDevice );
        if ( !bIsARemote )
        {
            final float AXIS_BRAKE = event.getAxisValue( MotionEvent.AXIS_BRAKE );
            final float AXIS_GAS = event.getAxisValue( MotionEvent.AXIS_GAS );
            final float AXIS_HAT_X = event.getAxisValue( MotionEvent.AXIS_HAT_X );
            final float AXIS_HAT_Y = event.getAxisValue( MotionEvent.AXIS_HAT_Y );


            // Trigger input is consumed without being forwarded
            if ( ( AXIS_BRAKE > 0 ) || ( AXIS_GAS > 0 ) )
            {
                bMotionHandled = true;
            } // if
            else
            {
                // The hat axis takes priority. When it reads exactly 0, the event's primary X
                // value is used instead, and Y works the same way below.
                float moveX = AXIS_HAT_X;
                if ( moveX == 0 )
                {
                    moveX = event.getX();
                }

                float moveY = AXIS_HAT_Y;
                if ( moveY == 0 )
                {
                    moveY = event.getY();
                }

                // Condition for deflection right
                if ( ( 0 == Float.compare( moveX, 1.0f ) ) || ( moveX >= +0.85f ) )
                {
                    // For example, moveX 0.9 presses RIGHT and skips the vertical checks entirely
                    // for this event.
                    onMotionKeyDown( 0, KeyEvent.KEYCODE_DPAD_RIGHT, deviceId );
                    bMotionHandled = true;
                } // if
                // Condition for deflection left
                else if ( ( 0 == Float.compare( moveX, -1.0f ) ) || ( moveX <= -0.85f ) )
                {
                    onMotionKeyDown( 0, KeyEvent.KEYCODE_DPAD_LEFT, deviceId );
                    bMotionHandled = true;
                } // else if
                else
                {
                    // Between 0.15 and 0.85 nothing is released, so a held direction stays pressed
                    // until the stick comes back inside the dead zone.
                    if ( ( 0.0f == Float.compare( moveX, 0.0f ) )
                            || ( ( moveX >= -JOYSTICK_DEAD_ZONE ) && ( moveX <= JOYSTICK_DEAD_ZONE ) ) )
                    {
                        // Both sides are released because the mask does not record which side was
                        // held. Releasing a side that is not held sends nothing.
                        onMotionKeyUp( 0, KeyEvent.KEYCODE_DPAD_LEFT, deviceId );
                        onMotionKeyUp( 0, KeyEvent.KEYCODE_DPAD_RIGHT, deviceId );
                    } // if

                    // Vertical deflection is only checked while there is no horizontal deflection
                    // Condition for deflection down
                    if ( ( 0 == Float.compare( moveY, 1.0f ) ) || ( moveY >= 0.85f ) )
                    {
                        onMotionKeyDown( 0, KeyEvent.KEYCODE_DPAD_DOWN, deviceId );
                        bMotionHandled = true;
                    } // if
                    // Condition for deflection up
                    else if ( ( 0 == Float.compare( moveY, -1.0f ) ) || ( moveY <= -0.85f ) )
                    {
                        onMotionKeyDown( 0, KeyEvent.KEYCODE_DPAD_UP, deviceId );
                        bMotionHandled = true;
                    } // else if
                    else if ( ( 0.0f == Float.compare( moveY, 0.0f ) )
                            || ( ( moveY >= -JOYSTICK_DEAD_ZONE ) && ( moveY <= JOYSTICK_DEAD_ZONE ) ) )
                    {
                        // Releases both vertical directions, in the same way as the horizontal
                        // release above.
                        onMotionKeyUp( 0, KeyEvent.KEYCODE_DPAD_UP, deviceId );
                        onMotionKeyUp( 0, KeyEvent.KEYCODE_DPAD_DOWN, deviceId );
                    } // else if
                }
            }
        } // if

        return bMotionHandled;
    } // onGenericMotionEvent

	/**
	 * Key downs are dropped while the controller is inactive, but onKeyUp always applies, so held
	 * buttons can still be released. Returning false leaves the event unconsumed.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( bActive )
		{
			UpdateGamepadDown( keyCode, event );
		}

		return false;
	}

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        UpdateGamepadUp(keyCode, event);
        return false;
    }

    /**
     * Applies the same set-and-send rule as UpdateGamepadDown, but with an explicit device id and
     * player number.
     */
    public void onMotionKeyDown( final int playerNum, final int keyCode, final int deviceId )
    {
    	int buttons = mInputDeviceButtons.get( deviceId, 0x0 );

    	int newFlag = GetGamePadKeyFlag( keyCode );

        if( ( buttons & newFlag ) == 0 )
        {
            buttons |= newFlag;
            mInputDeviceButtons.put( deviceId, buttons );
            NativeOnGamepadUpdate( playerNum, buttons );
        }
    }

    /**
     * Applies the same clear-and-send rule as UpdateGamepadUp, for motion-driven directions.
     */
    public void onMotionKeyUp( final int playerNum, final int keyCode, final int deviceId )
    {
    	int buttons = mInputDeviceButtons.get( deviceId, 0x0 );

    	int newFlag = GetGamePadKeyFlag( keyCode );

        if( newFlag != GAME_PAD_BUTTON_NONE && ( buttons & newFlag ) != 0 )
        {
            buttons ^= newFlag;
            mInputDeviceButtons.put( deviceId, buttons );
            NativeOnGamepadUpdate( playerNum, buttons );
        }
    }

    /**
     * Zeroes each stored mask and reports the empty mask, so native code sees no buttons held once
     * the app is paused.
     */
    public void onPause() {
        int buttons;
        for( int i = 0; i < mInputDeviceButtons.size(); i++ ) {
            int key = mInputDeviceButtons.keyAt(i);
            buttons = 0;
            // Putting a key that already exists replaces its value without changing the size, so
            // the index loop stays valid.
            mInputDeviceButtons.put( key, buttons );
            NativeOnGamepadUpdate( getPlayerNumFromDeviceId( key ), buttons );
        }
    }

    public void onResume() {
    }

    /**
     * Zeroes the masks like onPause but sends nothing to native code.
     */
    public void reset()
    {
		int buttons;
        for( int i = 0; i < mInputDeviceButtons.size(); i++ )
        {
			int key = mInputDeviceButtons.keyAt( i );
            buttons = 0;
            mInputDeviceButtons.put( key, buttons );
        }
    }

    /**
     * Only key downs check this flag. Key ups and motion events ignore it.
     */
    public void setActive( Boolean bInActive )
	{
		bActive = bInActive;
	}
}

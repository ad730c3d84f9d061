/*
 * Starts the program and links the engine to Android. onCreate sets the shared context, starts the
 * framework managers, loads the native library, works out the stage layout and sets up the store
 * and licensing. It then either starts the engine view at once, when an earlier extraction left
 * its finished folder, or starts extraction, which calls back into ExtractionProgress and
 * AssetsExtracted. Key, touch and character input go to the native engine. The engine drives a set
 * of VideoViews keyed by queue number; lifecycle and audio-focus callbacks pause and resume those
 * videos through a shared set of paused queues.
 */
package com.torrolio.jbgplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.torrolio.TJPP9Loader.R;
import com.torrolio.framework.AudioFocusManager;
import com.torrolio.framework.IAudioFocus;
import com.torrolio.framework.PurchaseManager;
import com.torrolio.framework.ResourceManager;
import com.torrolio.framework.StorageManager;
import com.torrolio.framework.UDIDManager;
import com.torrolio.framework.UnpaidStoreManager;
import com.torrolio.util.Unzip;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The program's start: creates the framework parts, installs the game's assets, then starts the
 * engine's view, and hands it input, video and lifecycle events.
 */
public class MainActivity extends Activity implements IAudioFocus, Unzip.IUnzip
{
	/**
	 * Name of the log tag.
	 */
	private static final String LOG_TAG = "MainActivity";
	/**
	 * These two keys hold how far extraction got: ExtractionProgress writes them and onCreate
	 * passes them to Unzip as its resume point. They are 0 and 0 on a first run and are cleared
	 * again after a successful extraction.
	 */
	private static final String ASSETS_SKIP_NUMBER = "assets_skip_number";
	private static final String ASSETS_SIZE_LEFT = "assets_size_left";

	/**
	 * Null until the first onCreate. JNIInputManager and JNISharedPreferencesManager reach the
	 * activity through getContext.
	 */
	private static Activity sContext = null;
	/**
	 * Static and created in onCreate; the key, motion and lifecycle handlers call it without a
	 * null check, so they rely on onCreate having run.
	 */
	public static Controller mController = null;
	public static boolean bEnableInAppPurchases = true;

	/**
	 * Stays null until startEngine runs, which may only happen after extraction, so onPause,
	 * onResume and CloseVirtualKeyboard check it. It is package-visible so that JNIInputManager
	 * can focus it for the soft keyboard.
	 */
	GLView mGLView = null;
	/**
	 * The root of R.layout.main. The engine view is inserted at index 0, and videos are added
	 * after it.
	 */
	private OrderedFrameLayout mLayout;
	private AudioFocusManager mAudioFocus;
	private ConnectionChangeReceiver mConnectionReceiver;
	/**
	 * Videos by queue number; mVideoPlayers gets an entry only once that video is prepared.
	 */
	private final HashMap<Integer, VideoView> mVideos = new HashMap<Integer, VideoView>();
	private final HashMap<Integer, MediaPlayer> mVideoPlayers = new HashMap<Integer, MediaPlayer>();
	/**
	 * Queues paused by pauseVideos; resumeVideos restarts exactly these, so entries must be
	 * removed whenever a video stops or the engine pauses it itself.
	 */
	private final HashSet<Integer> mPausedVideos = new HashSet<Integer>();

	private static native void NativeOnChar(int c);

	public static Activity getContext()
	{
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before anything else so that any code asking getContext during the rest of onCreate
		// gets this activity.
		sContext = this;

		ResourceManager.instance.init();
		StorageManager.instance.init();
		UDIDManager.instance.init();
		UDIDManager.instance.aquireUDID();

		// The library name carries Debug.sLibraryVersion. It is loaded before the layout calls and
		// before the engine view exists.
		System.loadLibrary("jbgplayer-" + Debug.sLibraryVersion);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Platform.getPlatformLayout(metrics.widthPixels, metrics.heightPixels,
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		Platform.setStageLayout();
		Platform.getStageViewportForDevice();

		setContentView(R.layout.main);
		// Casts the first child of the content frame, so the layout's root must be an
		// OrderedFrameLayout.
		mLayout = (OrderedFrameLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		mController = new Controller();

		JNIBlobCastManager.init(Debug.ENABLED);
		JNIecastManager.init(Debug.ENABLED);
		JNIUrlQueueManager.getInstance();

		String sStoreId = Platform.GetStoreId();
		StoreManager.init(sStoreId, getResources().getStringArray(R.array.skusArray), getResources().getIntArray(R.array.skusConsumableArray));
		// Only the stores StoreManager accepts get billing; on any other, purchases are unsupported.
		if (StoreManager.STORE_AMAZON.equals(sStoreId) || StoreManager.STORE_GOOGLE.equals(sStoreId) || StoreManager.STORE_OUYA.equals(sStoreId))
		{
			PurchaseManager.instance.addStore(sStoreId, new UnpaidStoreManager());
			PurchaseManager.instance.initializeStore(this, StoreManager.instance);
		}
		LicenserManager.init(sStoreId, getString(R.string.licenseSku));
		LicenserManager.instance.initialize();
		JNILicenseManager.init();

		mAudioFocus = new AudioFocusManager(this, this);
		mConnectionReceiver = new ConnectionChangeReceiver();
		// Registered for every activity instance; onDestroy unregisters the same receiver.
		registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Unzip leaves a file named after the manifest in the install folder once it has finished.
		String sManifestUrl = getString(R.string.assets_manifest_url);
		// The marker name is the part after the last '/', e.g. ".../pack.json" gives "pack.json";
		// with no '/', lastIndexOf gives -1 and the whole string is used. An existing folder means
		// the assets are already in place, so extraction is skipped.
		if (StorageManager.instance.getInstalledDirectory(sManifestUrl.substring(sManifestUrl.lastIndexOf('/') + 1)) != null)
		{
			startEngine();
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try
		{
			// The install path gets a trailing '/' added. The two saved values let a killed
			// extraction continue where it stopped, and this activity, as Unzip.IUnzip, receives
			// its progress and its result.
			new Unzip(sManifestUrl, getString(R.string.assets_extraction_title), getString(R.string.assets_extraction_description),
					StorageManager.instance.getDirectoryForInstall().getAbsolutePath() + "/",
					prefs.getLong(ASSETS_SKIP_NUMBER, 0), prefs.getLong(ASSETS_SIZE_LEFT, 0), this).Extract(this);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Extract failed", e);
			// An IOException at start is reported on the same path as a failed unzip, so the user
			// sees the same quit dialog, with the message looked up by tag through
			// ResourceManager.
			AssetsExtracted(Unzip.AssetExtractState.UNZIP_FAILED, 0, "assets_extraction_error_message");
		}
	}

	/**
	 * Adds the engine's view to the main layout, placed on the stage viewport.
	 */
	private void startEngine()
	{
		Rect viewport = Platform.getStageViewportForDevice();
		// The viewport's right and bottom are used as the view's width and height, and its left
		// and top as margins.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewport.right, viewport.bottom);
		params.leftMargin = viewport.left;
		params.topMargin = viewport.top;

		mGLView = new GLView(this, this, Platform.getStageWidth(), Platform.getStageHeight());
		// Inserted as the first child of the layout.
		mLayout.addView(mGLView, 0, params);
	}

	@Override
	public AssetManager getAssetManager()
	{
		return getAssets();
	}

	@Override
	public void ExtractionProgress(long numFilesExtracted, long bytesLeft)
	{
		// Saved after every report so the next launch can resume. apply() writes asynchronously.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putLong(ASSETS_SKIP_NUMBER, numFilesExtracted)
				.putLong(ASSETS_SIZE_LEFT, bytesLeft)
				.apply();
	}

	@Override
	public void AssetsExtracted(final Unzip.AssetExtractState result, long uncompressedSize, final String errorTag)
	{
		// The result may arrive off the UI thread, and both startEngine and the dialog touch
		// views.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (result == Unzip.AssetExtractState.UNZIP_SUCCESS)
				{
					// Clears the resume point so a later extraction does not skip files.
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
							.remove(ASSETS_SKIP_NUMBER)
							.remove(ASSETS_SIZE_LEFT)
							.apply();
					startEngine();
				}
				else
				{
					// The dialog's only button ends the activity, so the app cannot go on without
					// its assets.
					MessageBoxManager.MessageBox_Button_handler(getString(R.string.assets_extraction_error_title),
							ResourceManager.instance.getResourceString(errorTag),
							getString(R.string.assets_extraction_error_button_quit),
							new android.content.DialogInterface.OnClickListener()
							{
								public void onClick(android.content.DialogInterface dialog, int which)
								{
									finish();
								}
							});
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Without the engine's override, Back closes the activity and never reaches the controller
		// or the engine.
		if (keyCode == KeyEvent.KEYCODE_BACK && !JNIInputManager.getInstance().getBackButtonHandler())
		{
			finish();
			return true;
		}

		mController.onKeyDown(keyCode, event);
		Controller.NativeOnKey(true, keyCode);
		// With the override, Back is reported as handled so the system does not also finish the
		// activity; other keys are also offered to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Without the override, the Back release is swallowed to match onKeyDown, which already
		// finished the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && !JNIInputManager.getInstance().getBackButtonHandler())
		{
			return true;
		}

		mController.onKeyUp(keyCode, event);
		Controller.NativeOnKey(false, keyCode);
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mController.onGenericMotionEvent(event) || super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Each pointer is sent with the event's masked action, converted from screen pixels to
		// stage coordinates. Touches are always reported as consumed.
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			PointF point = Platform.getStageCoordinates(event.getX(i), event.getY(i));
			Controller.NativeOnTouch(event.getActionMasked(), event.getPointerId(i), point.x, point.y);
		}
		return true;
	}

	public void onChar(int c)
	{
		NativeOnChar(c);
	}

	/**
	 * Covers both input paths of JNIInputManager: it hides the soft keyboard when the engine view
	 * exists and closes the console dialog if it is open.
	 */
	public void CloseVirtualKeyboard()
	{
		if (mGLView != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
		}
		JNIInputManager.getInstance().closeConsoleInput();
	}

	public void PrepareVideo(int sQueueName, String sQueueUrl, boolean sIsLoop)
	{
		// Whole stage, not ghosted.
		PrepareVideo(sQueueName, sQueueUrl, sIsLoop, null, false);
	}

	/**
	 * Makes a video view for the queue; the rectangle is in stage units, and null means the whole
	 * stage. A ghosted video is drawn behind the engine's view.
	 */
	public void PrepareVideo(final int sQueueName, String sQueueUrl, final boolean sIsLoop, Rect rectangle, boolean sIsGhosted)
	{
		// Removes any earlier video on this queue, so reusing a queue number replaces it.
		StopVideo(sQueueName);

		Rect viewport = Platform.getStageViewportForDevice();
		// Pixels per stage unit. For example, a viewport right of 1920 and a stage width of 1280
		// give 1.5, so a rectangle from (100,50) to (300,150) becomes 300x150 pixels at
		// viewport.left+150 and viewport.top+75.
		float fScale = (float) viewport.right / Platform.getStageWidth();
		if (rectangle == null)
		{
			rectangle = new Rect(0, 0, Platform.getStageWidth(), Platform.getStageHeight());
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rectangle.width() * fScale), (int) (rectangle.height() * fScale));
		params.leftMargin = viewport.left + (int) (rectangle.left * fScale);
		params.topMargin = viewport.top + (int) (rectangle.top * fScale);

		final VideoView video = new VideoView(this);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				// The player is kept only after preparation; until then VolumeVideo has nothing to
				// act on.
				mVideoPlayers.put(sQueueName, mp);
				JNIVideoManager.getInstance().Callback(sQueueName, JNIVideoManager.VIDEO_RESULT_PREPARED, video.getDuration());
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				// A looping video restarts from 0 and never reports completion; otherwise the
				// engine gets the final position.
				if (sIsLoop)
				{
					video.seekTo(0);
					video.start();
				}
				else
				{
					JNIVideoManager.getInstance().Callback(sQueueName, JNIVideoManager.VIDEO_RESULT_COMPLETED, video.getCurrentPosition());
				}
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				JNIVideoManager.getInstance().Callback(sQueueName, JNIVideoManager.VIDEO_RESULT_ERROR, video.getCurrentPosition());
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		video.setVideoPath(sQueueUrl);

		// Set for each video just before it is added, so the layout's drawing order follows this
		// video's ghosted flag.
		mLayout.reversed(sIsGhosted);
		mLayout.addView(video, params);
		mVideos.put(sQueueName, video);
	}

	public void PlayVideo(int sQueueName, float sVol)
	{
		// Applied before start; on a video not yet prepared, this changes no volume.
		VolumeVideo(sQueueName, sVol);
		VideoView video = mVideos.get(sQueueName);
		if (video != null)
		{
			video.start();
		}
	}

	public void PauseVideo(int sQueueName)
	{
		VideoView video = mVideos.get(sQueueName);
		// A pause from the engine drops the queue from the auto-resume set, so a later onResume or
		// focus gain does not restart it.
		mPausedVideos.remove(sQueueName);
		if (video != null)
		{
			video.pause();
		}
	}

	public void ResumeVideo(int sQueueName)
	{
		VideoView video = mVideos.get(sQueueName);
		if (video != null)
		{
			video.start();
		}
	}

	public void StopVideo(int sQueueName)
	{
		// All three collections forget the queue before the view is stopped and removed.
		VideoView video = mVideos.remove(sQueueName);
		mVideoPlayers.remove(sQueueName);
		mPausedVideos.remove(sQueueName);
		if (video != null)
		{
			video.stopPlayback();
			mLayout.removeView(video);
		}
	}

	public void VolumeVideo(int sQueueName, float sVol)
	{
		MediaPlayer player = mVideoPlayers.get(sQueueName);
		if (player != null)
		{
			player.setVolume(sVol, sVol);
		}
	}

	public int TimeVideo(int sQueueName)
	{
		VideoView video = mVideos.get(sQueueName);
		// Gives 0 for an unknown queue.
		return video != null ? video.getCurrentPosition() : 0;
	}

	/**
	 * Pauses the playing videos and remembers them for resumeVideos.
	 */
	private void pauseVideos()
	{
		// Only playing videos are recorded, so videos already paused by the engine stay paused
		// when the app resumes.
		for (Integer queue : mVideos.keySet())
		{
			if (mVideos.get(queue).isPlaying())
			{
				mVideos.get(queue).pause();
				mPausedVideos.add(queue);
			}
		}
	}

	private void resumeVideos()
	{
		for (Integer queue : mPausedVideos)
		{
			// Relies on every queue in the set still being in mVideos, which StopVideo keeps by
			// removing it from both.
			mVideos.get(queue).start();
		}
		mPausedVideos.clear();
	}

	@Override
	public void onGainedAudioFocus()
	{
		resumeVideos();
	}

	@Override
	public void onLostAudioFocus(boolean canDuck)
	{
		// Pauses whether or not ducking is allowed.
		pauseVideos();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with StopSession in onStop, so each start and stop of the activity is one
		// analytics session.
		JNIGoogleAnalyticsManager.getInstance().StartSession(this);
	}

	@Override
	protected void onStop()
	{
		JNIGoogleAnalyticsManager.getInstance().StopSession(this);
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mController.onPause();
		if (mGLView != null)
		{
			mGLView.onPause();
		}
		// Focus is given up before the videos are paused; onResume requests it again before
		// resuming them.
		mAudioFocus.abandonFocus();
		pauseVideos();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mController.onResume();
		if (mGLView != null)
		{
			mGLView.onResume();
		}
		mAudioFocus.requestFocus();
		resumeVideos();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		ConnectionChangeManager.getInstance().setFocus(hasFocus);
		if (!hasFocus)
		{
			// Only a loss is latched here; gaining focus does not reset it.
			ConnectionChangeManager.getInstance().setLostFocus(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// StoreManager gets the result first, and the superclass sees it only when the store did
		// not handle it.
		if (!StoreManager.instance.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy()
	{
		mController.onDestroy();
		JNIBlobCastManager.getInstance().destroy();
		JNIecastManager.getInstance().destroy();
		JNIUrlQueueManager.getInstance().destroy();
		// Pairs with the registerReceiver in onCreate.
		unregisterReceiver(mConnectionReceiver);
		super.onDestroy();
	}
}

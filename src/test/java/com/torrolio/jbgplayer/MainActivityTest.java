package com.torrolio.jbgplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.torrolio.framework.PurchaseManager;
import com.torrolio.stubs.ContentServer;
import com.torrolio.stubs.Host;
import com.torrolio.stubs.engine.Engine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch()
	{
		controller = Host.launchInstalled();
		activity = controller.get();
		// Cleared after launch, so each test sees only the events it causes.
		Engine.clear();
	}

	@After
	public void close()
	{
		// Some tests destroy the activity themselves; it is not destroyed twice.
		if (!activity.isDestroyed())
		{
			controller.pause().stop().destroy();
		}
		// Stopped after every test, whether or not it was started.
		ContentServer.stop();
	}

	@Test
	public void launchStartsTheEngineAndRoutesInput()
	{
		// 320x470 portrait screen, 1280x720 stage: scale 0.25, the stage sits 145 pixels down.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.mGLView.getLayoutParams();
		assertEquals(320, params.width);
		assertEquals(180, params.height);
		// 145 = (470 - 180) / 2 centres the stage vertically.
		assertEquals(145, params.topMargin);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		// Button A is key 96. The gamepad update holds its bit while pressed and is 0 after
		// release. containsAll does not check the order.
		assertTrue(Engine.journal().containsAll(java.util.Arrays.asList("NativeOnGamepadUpdate 0 16384",
				"NativeOnKey true 96", "NativeOnGamepadUpdate 0 0", "NativeOnKey false 96")));

		long now = SystemClock.uptimeMillis();
		// (160, 235) in pixels is the stage centre: 160 / 0.25 = 640 and (235 - 145) / 0.25 = 360.
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 235, 0));
		assertNotNull(Engine.await("NativeOnTouch 0 0 640.0 360.0", 0));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void surfaceConfigWithoutAStencilIsTakenWhenNoneHasOne() throws Exception
	{
		OneConfigWithoutStencil egl = new OneConfigWithoutStencil();
		// The chooser is a nested class, built through reflection with its no-argument
		// constructor.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.callConstructor(
				Class.forName("com.torrolio.jbgplayer.GLView$ConfigChooser").asSubclass(GLSurfaceView.EGLConfigChooser.class));
		// When the only config has no stencil, the chooser must take that config rather than fail.
		assertSame(egl.mConfig, chooser.chooseConfig(egl, null));
	}

	/**
	 * A device's EGL that offers one config, whose attributes all read as 0: no stencil bits. (The
	 * framework's own EGL classes need the native GL library, which Robolectric lacks.)
	 */
	private static final class OneConfigWithoutStencil implements EGL10
	{
		final EGLConfig mConfig = new EGLConfig() {};

		public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count)
		{
			// configs is null when the caller asks only for the count.
			if (configs != null)
				configs[0] = mConfig;
			count[0] = 1;
			return true;
		}
		/**
		 * Every attribute reads 0, so stencil, depth and colour sizes are all 0.
		 */
		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { value[0] = 0; return true; }
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] count) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int which) { return null; }
		public EGLDisplay eglGetDisplay(Object id) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
		public String eglQueryString(EGLDisplay d, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
	}

	@Test
	public void stickAndHatPressDirectionsUntilCentred()
	{
		activity.onGenericMotionEvent(stick(1f, 0f));
		activity.onGenericMotionEvent(stick(0.5f, 0f));
		activity.onGenericMotionEvent(stick(0f, 0f));
		activity.onGenericMotionEvent(stick(0f, -1f));
		// Right is held through the half deflection, released when centred, then up is pressed.
		assertEquals(java.util.Arrays.asList("NativeOnGamepadUpdate 0 32", "NativeOnGamepadUpdate 0 0",
				"NativeOnGamepadUpdate 0 16"), Engine.journal());

		// After a reset, a centred stick adds no update, so the journal stays at three lines.
		new JNIGamepad().reset();
		activity.onGenericMotionEvent(stick(0f, 0f));
		assertEquals(3, Engine.journal().size());
	}

	@Test
	public void backFinishesUnlessTheEngineHandlesIt()
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// Back is not overridden here, so the engine receives nothing.
		assertTrue(Engine.journal().isEmpty());
	}

	@Test
	public void platformFactsDescribeTheDevice() throws Exception
	{
		JNIPlatform platform = new JNIPlatform();
		JSONObject info = new JSONObject(platform.GetPlatformInformation());
		assertEquals("Android", info.getString("Platform"));
		assertEquals("google", info.getString("Store"));
		assertEquals("LOW", info.getString("Fidelity"));
		assertEquals("en-US", platform.GetPlatformLocale());
		assertEquals(320, platform.GetScreenWidth());
		assertTrue(platform.HasTouchscreen());
		assertEquals(1280, Platform.getStageWidth());
	}

	@Test
	public void videoIsPlacedOnTheStageAndReportsToTheEngine()
	{
		JNIVideo video = new JNIVideo();
		// The rectangle starts 640 stage units from the left at the top and is 640 wide. At scale
		// 0.25 that is 160 pixels in, 145 down from the viewport's offset, and 160 wide.
		video.PrepareVideo(7, "file:///intro.mp4", false, 640, 0, 640, 360, true);
		shadowOf(Looper.getMainLooper()).idle();
		VideoView view = findVideo();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(160, params.leftMargin);
		assertEquals(145, params.topMargin);
		assertEquals(160, params.width);

		// The shadow prepares with a null player, so the stored player is null and PlayVideo's
		// volume step does nothing.
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		assertNotNull(Engine.await("VideoCallback 7 " + JNIVideoManager.VIDEO_RESULT_PREPARED, 0));

		video.PlayVideo(7, 1f);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isPlaying());
		// Losing audio focus pauses the playing video; gaining it resumes it.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(view.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(view.isPlaying());
		// A video that the engine pauses while focus is away stays paused when focus comes back.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		video.PauseVideo(7);
		shadowOf(Looper.getMainLooper()).idle();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(view.isPlaying());

		// A video that does not loop reports completion to the engine.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertNotNull(Engine.await("VideoCallback 7 " + JNIVideoManager.VIDEO_RESULT_COMPLETED, 0));
		video.StopVideo(7);
		shadowOf(Looper.getMainLooper()).idle();
		// StopVideo also takes the view out of the layout.
		assertNull(findVideo());
	}

	@Test
	public void audioFocusLostForAMomentIsStillGivenUpOnPause()
	{
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		controller.pause().stop().destroy();
		// A brief loss of focus does not count as giving it up; pausing must still abandon the
		// same request.
		assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void urlQueueWaitsWhileTheConnectionIsLost() throws Exception
	{
		ContentServer.start();
		JNIUrlQueue queue = new JNIUrlQueue();
		// Result code 0 with a body that holds "assetsUrl" shows the request reached the local
		// server.
		queue.QueueUrl(1, "http://127.0.0.1:38210/assets.json", null, JNIUrlQueueManager.URL_TYPE_GET, null);
		assertTrue(Engine.await("UrlQueueCallback 1 0", 10000).contains("assetsUrl"));

		setInternet(false);
		queue.QueueUrl(2, "http://127.0.0.1:38210/assets.json", null, JNIUrlQueueManager.URL_TYPE_GET, null);
		// While the connection is lost, no callback may arrive for a whole second.
		assertNull(Engine.await("UrlQueueCallback 2", 1000));
		setInternet(true);
		// Once the connection is back, the held request completes.
		assertNotNull(Engine.await("UrlQueueCallback 2 0", 10000));
	}

	@Test
	public void urlQueueReportsProgressBeforeTheResult()
	{
		ContentServer.start();
		new JNIUrlQueue().QueueUrl(4, "http://127.0.0.1:38210/assets.json", null, JNIUrlQueueManager.URL_TYPE_GET, null);
		String result = Engine.await("UrlQueueCallback 4 0 ", 10000);
		// The fourth field of the result line is the body's length.
		String length = result.split(" ")[3];
		List<String> journal = Engine.journal();
		int progress = journal.indexOf("UrlProgressCallback 4 " + length + " " + length);
		// A progress line with the full length must come before the result; the journal is printed
		// if it does not.
		assertTrue(journal.toString(), 0 <= progress && progress < journal.indexOf(result));
	}

	@Test
	public void launchOnAnAmicoDeviceStartsTheEngineWithoutBilling()
	{
		PurchaseManager purchases = PurchaseManager.instance;
		// As in a new process on that device: no billing store is registered yet.
		PurchaseManager.instance = ReflectionHelpers.callConstructor(PurchaseManager.class);
		ShadowBuild.setModel("Amico Home");
		try
		{
			// Platform caches its ids in static fields. They are cleared so the new model is read,
			// and cleared again afterwards so other tests do not see "amico".
			forgetPlatform();
			assertNotNull(Host.engineView(Host.launchInstalled().get()));
			assertEquals("amico", Platform.GetStoreId());
			assertFalse(JNIStore.IsBillingSupported());
			// Without billing, the licence is prepared through StoreManager's branch for other stores.
			new JNILicense().prepare();
			// Without billing, prepare reports false.
			assertEquals("NativeOnPrepareComplete false", Engine.await("NativeOnPrepareComplete", 5000));
		}
		finally
		{
			PurchaseManager.instance = purchases;
			ShadowBuild.reset();
			forgetPlatform();
		}
	}

	private static void forgetPlatform()
	{
		ReflectionHelpers.setStaticField(Platform.class, "sPlatformId", null);
		ReflectionHelpers.setStaticField(Platform.class, "sStoreId", null);
	}

	@Test
	public void urlQueueReportsAFailedPostAsAnError()
	{
		// No server is expected on port 1, so the post cannot connect and comes back as an error.
		new JNIUrlQueue().QueueUrl(3, "http://127.0.0.1:1/", "{\"a\": 1}".getBytes(), JNIUrlQueueManager.URL_TYPE_POST, new String[] { "x-jbg-type", "raw" });
		assertNotNull(Engine.await("UrlQueueCallback 3 " + JNIUrlQueueManager.URL_RESULT_ERROR, 10000));
	}

	private void setInternet(boolean bConnected)
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		if (bConnected)
		{
			shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		}
		// Capabilities without INTERNET mean no connection. The broadcast reaches the receiver
		// registered in onCreate, and idling delivers it.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private VideoView findVideo()
	{
		// Videos are added to the same layout as the engine's view.
		FrameLayout layout = (FrameLayout) activity.mGLView.getParent();
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			if (child instanceof VideoView)
			{
				return (VideoView) child;
			}
		}
		return null;
	}

	private static MotionEvent stick(float x, float y)
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].x = x;
		coords[0].y = y;
		// One joystick pointer in a move event; its x and y are the stick axes.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}
}

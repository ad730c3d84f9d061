/*
 * A GLSurfaceView that creates an OpenGL ES 2.0 context on a config chosen for a stencil buffer,
 * and hands drawing, resizing and resets to native code on the GL thread. It also acts as a text
 * editor for the soft keyboard: its input connection turns Enter and Delete into key codes 13 and
 * 8 for MainActivity and forwards other keys as characters. NativeDrawComplete is set after each
 * drawn frame and cleared on pause, and RendererInitComplete reports it. MultilineTextfieldMode
 * decides whether the Done action closes the keyboard or is passed on as Enter.
 */
package com.torrolio.jbgplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class GLView extends GLSurfaceView
{
	private boolean MultilineTextfieldMode;
	private MainActivity mActivity;

	private static class GLViewInputConnection extends BaseInputConnection
	{

		MainActivity mActivity;
		GLView mView;

		public GLViewInputConnection(GLView targetView, MainActivity activity)
		{
			super(targetView, false);
			mView = targetView;
			mActivity = activity;
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event)
		{
			int keyCode = event.getKeyCode();
			boolean handled = false;

			switch (event.getAction())
			{
				case KeyEvent.ACTION_DOWN:
					handled = true;
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						// In single-line mode the IME Done action closes the keyboard. A plain
						// Enter, or any Enter in multiline mode, is sent as key 13.
						boolean EditorAction = (event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0;
						if (EditorAction && !mView.getMultilineTextfieldMode())
							mActivity.CloseVirtualKeyboard();
						else
							mActivity.onKeyDown(13, event);
					}
					else if (keyCode == KeyEvent.KEYCODE_DEL)
					{
						mActivity.onKeyDown(8, event);
					}
					else
					{
						// Check for events like ASCII keyboard use.
						int unicodeChar = event.getUnicodeChar( event.getMetaState() );

						// Character forwarding.
						mActivity.onChar( unicodeChar );
					}
					break;
				// On key up only Enter and Delete are reported, because characters are sent once,
				// on the down event.
				case KeyEvent.ACTION_UP:
					handled = true;
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						mActivity.onKeyUp(13, event);
					}
					else if (keyCode == KeyEvent.KEYCODE_DEL)
					{
						mActivity.onKeyUp(8, event);
					}
					break;
			}

			return handled;
		}
	}

	/**
	 * The config chooser and context factory have to be set before setRenderer, which starts the
	 * GL thread. The surface buffer stays at w by h whatever the view size.
	 */
	public GLView(Context context, MainActivity activity, int w, int h)
	{
		super(context);
		mActivity = activity;

		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser());
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setRenderer(new Renderer());
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		MultilineTextfieldMode = false;

		getHolder().setFixedSize(w, h);
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		// Returning true lets the soft keyboard attach to this view through
		// onCreateInputConnection.
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// No initial caps mode and no initial selection.
		outAttrs.initialCapsMode = 0;
		outAttrs.initialSelStart = -1;
		outAttrs.initialSelEnd = -1;
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
		// Single-line text gets a Done action button.
		outAttrs.imeOptions = (MultilineTextfieldMode ? EditorInfo.IME_ACTION_UNSPECIFIED : EditorInfo.IME_ACTION_DONE)
			// Keep the keyboard out of the fullscreen extract UI.
			| EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		return new GLViewInputConnection(this, mActivity);
	}

	public boolean RendererInitComplete()
	{
		return NativeDrawComplete;
	};

	/**
	 * Static, so it is shared by all views; set on the GL thread after the first frame and cleared
	 * on pause.
	 */
	private static volatile boolean NativeDrawComplete = false;

	private static class Renderer implements GLSurfaceView.Renderer
	{
		public Renderer() { }
		public void onDrawFrame(GL10 gl)
		{
			// The flag is set only after NativeDraw returns, so true means at least one frame has
			// finished since the last pause.
			NativeDraw();
			NativeDrawComplete = true;
		}

		public void onSurfaceChanged(GL10 gl, int w, int h)
		{
			NativeResize(w, h);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			// Queried before native reset so native code sees renderer limits.
			int[] i = new int[1];
			int maxTexSize = 0;

			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, i, 0);
			maxTexSize = i[0];
			final String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
			final String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
			final String version = GLES20.glGetString(GLES20.GL_VERSION);
			final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			final String shader_version = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION);
			Platform.setRendererInformation(vendor, renderer, version, extensions, shader_version, maxTexSize);
			NativeReset();
		}
	}

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory
	{
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
		{
			// Requests a client version 2 context, which matches the ES2 renderable type that
			// ConfigChooser asks for.
			int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			egl.eglDestroyContext(display, context);
		}
	}

	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
	{

		/**
		 * The first eglChooseConfig call, given a null array, only counts the matches, and the
		 * second fills an array of that size. Configs with a stencil below 4 bits are skipped. The
		 * first remaining config with 8-bit RGB and some alpha is returned at once, otherwise the
		 * first config that passed the stencil check is returned.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			// desired config params
			int[] desiredConfigParams = new int[] { EGL10.EGL_RED_SIZE, 4,
											  EGL10.EGL_GREEN_SIZE, 4,
											  EGL10.EGL_BLUE_SIZE, 4,
											  EGL10.EGL_ALPHA_SIZE, 4,
											  EGL10.EGL_DEPTH_SIZE, 16,
											  EGL10.EGL_STENCIL_SIZE, EGL10.EGL_DONT_CARE,
											  EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
											  EGL10.EGL_NONE};

			// config search param
			int[] numConfigs = new int[1];
			egl.eglChooseConfig(display, desiredConfigParams, null, 0, numConfigs);

			// get all available configs
			EGLConfig[] allConfigs = new EGLConfig[numConfigs[0]];
			egl.eglChooseConfig(display, desiredConfigParams, allConfigs, numConfigs[0], numConfigs);

			// find the best config
			EGLConfig bestConfig = null;
			int[] value = new int[1];

			for (EGLConfig config : allConfigs)
			{
				// need a stencil buffer of at least 4 bits
				if (!egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value))
					continue;

				if (value[0] < 4)
					continue;

				// Any attribute that cannot be read stays 0, and a 0 channel fails the RGBA checks
				// below.
				int red = 0;
				int green = 0;
				int blue = 0;
				int alpha = 0;
				int depth = 0;

				if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value))
					red = value[0];
				if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value))
					green = value[0];
				if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value))
					blue = value[0];
				if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value))
					alpha = value[0];
				if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value))
					depth = value[0];

				if (red == 8 && green == 8 && blue == 8 && alpha > 0 && depth >= 16) // found perfect config!
				{
					Log.d("GLView","Found perfect EGLConfig");
					return config;
				}
				// Accepts 8-bit RGB with alpha whatever the depth. Other configs fall through and
				// can still become bestConfig.
				if (red == 8 && green == 8 && blue == 8 && alpha > 0) // got rgba config
				{
					Log.d("GLView","Returning EGLConfig RGBAD = " +red+" "+green+" "+blue+" "+alpha+" "+depth);
					return config;
				}

				// Otherwise the first stencil-qualified config is kept.
				if (bestConfig == null)
				{
					bestConfig = config;
					Log.d("GLView","best EGLConfig RGBAD = " +red+" "+green+" "+blue+" "+alpha+" "+depth);
				}
			}
			Log.d("GLView","Returning best EGLConfig");

			// With no stencil-qualified config, the first matching one is used without a stencil.
			return (bestConfig == null && allConfigs.length > 0) ? allConfigs[0] : bestConfig;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Cleared after super.onPause, so RendererInitComplete stays false until a frame is drawn
		// after resume.
		NativeDrawComplete = false;
	}

	public boolean getMultilineTextfieldMode()
	{
		return MultilineTextfieldMode;
	}

	public void setMultilineTextfieldMode(boolean value)
	{
		MultilineTextfieldMode = value;
	}

	private static native void NativeDraw();
	private static native void NativeResize(int w, int h);
	private static native void NativeReset();
}

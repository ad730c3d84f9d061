/*
 * Works out what kind of Android device the app runs on and how to lay out its output. It
 * classifies the device into a platform id, an install store and a fidelity tier. It matches the
 * screen to a named resolution from fixed tables, fits a letterboxed viewport and scale factor for
 * that resolution and for the stage, and maps screen points into stage space. It also builds
 * JSON-style description strings for reporting. All state is static and most results are cached on
 * first use, so call order matters: getPlatformLayout sets the screen size and tables that the
 * content viewport needs, and setStageLayout sizes the stage before getStageViewportForDevice
 * caches it for getStageCoordinates.
 */
package com.torrolio.jbgplayer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.torrolio.framework.ResourceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Platform {

	/**
	 * The six platform ids below are the only values GetPlatformId assigns, and setStageLayout
	 * compares against them by reference.
	 */
	public static final String PLATFORM_ANDROID = "Android";
	public static final String PLATFORM_ANDROIDTV = "GoogleTV";
	public static final String PLATFORM_AFT = "AFT";
	public static final String PLATFORM_AFTM = "AFTM";
	public static final String PLATFORM_OUYA = "OUYA";
	public static final String PLATFORM_AMICO = "Amico";

	/**
	 * Store ids returned by GetStoreId, chosen from the installer package or, failing that, from
	 * the platform id.
	 */
	public static final String STORE_AMAZON = "amazon";
	public static final String STORE_GOOGLE = "google";
	public static final String STORE_OUYA = "ouya";
	public static final String STORE_AMICO = "amico";
	public static final String STORE_JBG = "jbg";

	private static final String LOG_TAG = "Platform";

	/**
	 * Stage size used until setStageLayout replaces it with values from ResourceManager.
	 */
	private static final int DEFAULT_STAGE_WIDTH = 1280;
	private static final int DEFAULT_STAGE_HEIGHT = 720;

	/**
	 * Lazily filled caches; a null value means the matching getter has not yet run.
	 */
	private static String sPlatformId = null;
	private static String sStoreId = null;
	private static String sPlatformLayout = null;

	private static final String FIDELITY_LOW = "LOW";
	private static final String FIDELITY_MEDIUM = "MEDIUM";
	private static final String FIDELITY_HIGH = "HIGH";

	/**
	 * When set, GetPlatformId reports PLATFORM_ANDROID even without a touchscreen feature,
	 * provided no earlier device rule matched first.
	 */
	public static boolean bIsLyingAboutTouchScreen = false;

	/**
	 * Fire TV models treated as the stronger tier: they get MEDIUM fidelity and the AFT platform
	 * id, while other Fire TV models get LOW and AFTM.
	 */
	private static final List<String> sMediumFidelityDevices = Arrays.asList("AFTB", "AFTS", "AFTSS", "AFTSSS", "AFTKA");


	/**
	 * Recomputed on every call, unlike the platform id. Rules are tried in order and the first
	 * match wins, so a Fire TV model that also starts with "KF" is decided by the Fire TV branch.
	 * Only SHIELD reaches HIGH, and anything unmatched falls to LOW. The result is always one of
	 * the FIDELITY constants, which lets setStageLayout compare it with ==.
	 */
	public static String GetPlatformFidelity() {
		String sFidelity = FIDELITY_LOW;

		String sManufacturer = Build.MANUFACTURER;
		String sModel = Build.MODEL;

		Context context = MainActivity.getContext();
		if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
			if (sMediumFidelityDevices.contains(sModel)) {
				sFidelity = FIDELITY_MEDIUM;
			} else {
				sFidelity = FIDELITY_LOW;
			}
		} else if (sManufacturer.equals("Amazon") && sModel.startsWith("KF")) {
			sFidelity = FIDELITY_LOW;
		} else if (sModel.startsWith("Nexus Player") || sModel.startsWith("ADT-")) {
			sFidelity = FIDELITY_LOW;
		} else if (sModel.startsWith("SHIELD Android TV")) {
			sFidelity = FIDELITY_HIGH;
		} else if (sModel.startsWith("Amico")) {
			sFidelity = FIDELITY_MEDIUM;
		} else {
			sFidelity = FIDELITY_LOW;
		}

		return sFidelity;

	}

	/**
	 * The first call decides the id and caches it for the life of the process, so later changes to
	 * bIsLyingAboutTouchScreen have no effect. Order of tests matters: the Fire TV feature beats
	 * the model prefixes, and the touchscreen check only decides between Android and GoogleTV for
	 * devices no earlier rule claimed.
	 */
	public static String GetPlatformId() {
		if (Platform.sPlatformId != null) {
			return Platform.sPlatformId;
		}

		String sManufacturer = Build.MANUFACTURER;
		String sModel = Build.MODEL;

		// Runs before sPlatformId is assigned, so inside HasTouchscreen the cached id is still
		// null on this first call.
		boolean bHasTouchScreen = Platform.HasTouchscreen();
		Log.v(LOG_TAG, "HasTouchscreen () = " + (bHasTouchScreen ? "true" : "false"));

		Context context = MainActivity.getContext();
		if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
			if (sMediumFidelityDevices.contains(sModel)) {
				Platform.sPlatformId = PLATFORM_AFT;
			} else {
				Platform.sPlatformId = PLATFORM_AFTM;
			}
		} else if (sManufacturer.equals("Amazon") && Build.MODEL.startsWith("KF")) {
			Platform.sPlatformId = PLATFORM_AFT;
		} else if (Build.MODEL.startsWith("OUYA")) {
			Platform.sPlatformId = PLATFORM_OUYA;
		} else if (Build.MODEL.startsWith("Amico")) {
			Platform.sPlatformId = PLATFORM_AMICO;
		} else if(bHasTouchScreen || Platform.bIsLyingAboutTouchScreen){
			Platform.sPlatformId = PLATFORM_ANDROID;
		} else 
			Platform.sPlatformId = PLATFORM_ANDROIDTV;

		Log.v(LOG_TAG, "Platform: " + Platform.sPlatformId);

		return Platform.sPlatformId;
	}

	/**
	 * Concatenates one JSON-style object. Values are inserted as they are, and renderer fields
	 * print as null until setRendererInformation runs. Displays reports 0 x 0 until
	 * getPlatformLayout has stored the screen size.
	 */
	public static String GetPlatformInformation() {
		String platformInformation = "{ "
				+ "\"Platform\": \"" + GetPlatformId() + "\""
				+ ", \"OSVersion\": \"" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\""
				+ ", \"OSMachine\": \"" + Build.MANUFACTURER + " - " + Build.MODEL + "\""
				+ ", \"MemoryTotal\": " + getMemoryTotal()
				+ ", \"MemoryAvailable\": " + getMemoryAvailable()
				+ ", \"Renderer\": " + getRendererInformation()
				+ ", \"Displays\": " + getDisplays()
				+ ", \"Locale\": \"" + getCurrentLocale() + "\""
				+ ", \"Country\": \"" + getCurrentCountry() + "\""
				+ ", \"Store\": \"" + GetStoreId() + "\""
				+ ", \"Fidelity\": \"" + GetPlatformFidelity() + "\""
				+ "}";

				return platformInformation;
	}

	/**
	 * Joins language and country codes, e.g. "en" and "US" give "en-US"; an empty country gives
	 * "en-".
	 */
	public static String GetPlatformLocale() {
		return getCurrentLocale() + "-" + getCurrentCountry();
	}

	/**
	 * Cached after the first call. The installer package name is tried first and the platform id
	 * is used only when that gives no answer.
	 */
	public static String GetStoreId() {
		if (Platform.sStoreId != null) {
			return Platform.sStoreId;
		}

		Application app = MainActivity.getContext().getApplication();
		// Starting from the "" literal lets the check further down use a reference test: sStoreId
		// is still that same literal only if no store constant was assigned in between.
		Platform.sStoreId = "";

		String packageSource = app.getPackageManager().getInstallerPackageName(app.getPackageName());
		if (packageSource != null) {
			if ("com.android.vending".equals(packageSource)) {
				Platform.sStoreId = STORE_GOOGLE;
			} else if ("com.amazon.venezia".equals(packageSource)) {
				Platform.sStoreId = STORE_AMAZON;
			} else if ("com.android.packageinstaller".equals(packageSource)) {
				if("Amico".equals(Platform.GetPlatformId())){
					Platform.sStoreId = STORE_AMICO;
				} else {
					Context context = MainActivity.getContext();
					if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
						Platform.sStoreId = STORE_AMAZON;
					} else {
						Platform.sStoreId = STORE_GOOGLE;
					}
				}
			}
		}
		
		//if still empty, the installer was unknown or missing, so decide from the platform
		if (Platform.sStoreId == "") {
			String sPlatform = Platform.GetPlatformId();
			if ("Amico".equals(sPlatform)){
				Platform.sStoreId = STORE_AMICO;
			} else if (PLATFORM_ANDROID.equals(sPlatform) || Platform.PLATFORM_ANDROIDTV.equals(sPlatform)) {
				Platform.sStoreId = STORE_GOOGLE;
			} else if (Platform.PLATFORM_AFT.equals(sPlatform) || Platform.PLATFORM_AFTM.equals(sPlatform)) {
				Platform.sStoreId = STORE_AMAZON;
			} else if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("KF")) {
				Platform.sStoreId = STORE_AMAZON;
			} else if (Platform.PLATFORM_OUYA.equals(sPlatform)) {
				Platform.sStoreId = STORE_OUYA;
			} else {
				//assume it's an amazon device
				Platform.sStoreId = STORE_AMAZON;
			}
		}

		Log.v(LOG_TAG, "Store: " + Platform.sStoreId);
		return Platform.sStoreId;
	}

	/**
	 * Returns whether the package manager reports the touchscreen feature, except when the cached
	 * platform id equals "ouya". In that case it returns false and sets bIsLyingAboutTouchScreen
	 * instead of querying.
	 */
	public static boolean HasTouchscreen() {
		boolean bHasTouchScreen = false;

		/**
		 *  OUYA is reported as having no touch screen and flagged as lying about it.
		 */
		if ("ouya".equals(Platform.sPlatformId)) {
			Platform.bIsLyingAboutTouchScreen = true;
		} else {
			bHasTouchScreen = MainActivity.getContext().getPackageManager().
					hasSystemFeature("android.hardware.touchscreen");
		}

		return bHasTouchScreen;
	}

	/**
	 * No outside construction; the single instance is the static field created further down.
	 */
	private Platform() {}

	/**
	 * Only stores the value; nothing in this class applies it.
	 */
	public static void SetVolume (float value){
		Platform.fVolume = value;
	}

	/**
	 * Holds the inverse of the screen-per-content scale and is 0 until getContentViewportForDevice
	 * has run. The debug log flags a call that comes before that.
	 */
	public static float getContentScaleFactorForDevice() {
		if (Platform.mDebug && Platform.fScaleFactor == 0f) {
			Log.e(LOG_TAG, "getContentScaleFactorForDevice () called too early.");
		}

		return Platform.fScaleFactor;
	}

	/**
	 * Fits the chosen resolution inside the screen while keeping its aspect ratio, using the
	 * smaller axis scale, and centres it. The result is computed once and cached. It needs
	 * array_width, array_height and iResolutionIndex from getPlatformLayout. Example: screen
	 * 1920x1200 with HD 1280x720 gives scaleX 1.5 and scaleY 1.667, so scale 1.5, right 1920,
	 * bottom 1080, left 0, top 60.
	 */
	static public Rect getContentViewportForDevice() {
		if (Platform.mViewport != null) {
			return Platform.mViewport;
		}

		Platform.mViewport = new Rect();

		float scaleX = (float)Platform.iScreenWidth / Platform.array_width[Platform.iResolutionIndex];
		float scaleY = (float)Platform.iScreenHeight	 / Platform.array_height[Platform.iResolutionIndex];

		Platform.fScaleFactor = (scaleX <= scaleY ? scaleX : scaleY);

		// right and bottom hold the scaled width and height, not left plus width, so callers read
		// this Rect as offset plus size.
		Platform.mViewport.right = (int)(Platform.array_width[Platform.iResolutionIndex] * Platform.fScaleFactor);
		Platform.mViewport.bottom = (int)(Platform.array_height[Platform.iResolutionIndex] * Platform.fScaleFactor);

		Platform.mViewport.left = (Platform.iScreenWidth - Platform.mViewport.right) / 2;
		Platform.mViewport.top = (Platform.iScreenHeight - Platform.mViewport.bottom) / 2;

		// Stored inverted, e.g. 1.5 becomes 0.667, so multiplying a screen distance by it gives a
		// distance in content units.
		Platform.fScaleFactor = 1f/ Platform.fScaleFactor;

		return Platform.mViewport;
	}

	public static String getCurrentCountry() {
		return getLocaleVariable().getCountry();
	}

	public static String getCurrentLocale() {
		return getLocaleVariable().getLanguage();
	}

	/**
	 * A one-entry array with the stored screen size, e.g. ["1920 x 1080"].
	 */
	private static String getDisplays() {
		return "[\"" + getScreenWidth() + " x " + getScreenHeight() + "\"]";
	}

	public static Platform getInstance() {
		return Platform.instance;
	}

	/**
	 * On API 24 and later, takes the first entry of the configuration's locale list; older
	 * versions read the single locale field.
	 */
	private static Locale getLocaleVariable() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			return MainActivity.getContext().getResources().getConfiguration().getLocales().get(0);
		} else {
			return MainActivity.getContext().getResources().getConfiguration().locale;
		}
	}

	/**
	 * Memory values are in bytes and dividing by 0x100000 (1,048,576) turns them into whole MiB,
	 * rounded down.
	 */
	private static long getMemoryAvailable() {
		ActivityManager activityManager = (ActivityManager) MainActivity.getContext().getSystemService(
				Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		return mi.availMem / 0x100000L;
	}

	/**
	 * Same MiB conversion as the two getters beside it, but both totals come from a single
	 * MemoryInfo snapshot.
	 */
	private static String getMemoryInfo() {
		ActivityManager activityManager = (ActivityManager) MainActivity.getContext().getSystemService(
				Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		return "{ \"total\": " + (mi.totalMem / 0x100000L) + ", \"available\": " + (mi.availMem / 0x100000L) + "}";
	}
	private static long getMemoryTotal() {
		ActivityManager activityManager = (ActivityManager) MainActivity.getContext().getSystemService(
				Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		return mi.totalMem / 0x100000L;
	}

	/**
	 * Computed once; later calls return the cached name and ignore their arguments. It stores the
	 * screen size, picks the landscape or portrait tables, chooses a table index and then caches
	 * the content viewport for it. Lookup order is: exact match; else the last entry not larger
	 * than the screen with exactly the same aspect ratio; else the widest narrower entry of equal
	 * height; else the entry with the smallest pixel shortfall; else index 0.
	 */
	public static String getPlatformLayout(int width, int height, boolean bIsLandscape) {
		if (Platform.sPlatformLayout != null) {
			return Platform.sPlatformLayout;
		}

		String sDeviceLog = "Manufacturer: " + Build.MANUFACTURER;
		sDeviceLog += "\nModel (and Product): " + Build.MODEL + " ("
				+ Build.PRODUCT + ")";
		sDeviceLog += "\nDevice: " + Build.DEVICE;
		sDeviceLog += "\nDisplay: " + Build.FINGERPRINT;
		sDeviceLog += "\nOS Version: " + System.getProperty("os.version") + "("
				+ Build.VERSION.INCREMENTAL + ")";
		sDeviceLog += "\nAndroid (and OS API Level): " + Build.VERSION.RELEASE
				+ " (" + Build.VERSION.SDK_INT + ")";

		Log.v(LOG_TAG, sDeviceLog);


		Platform.iScreenWidth = width;
		Platform.iScreenHeight	 = height;

		Platform.iResolutionIndex = -1;

		Log.v(LOG_TAG, "Screen Resolution = " + Platform.iScreenWidth + "x" + Platform.iScreenHeight + (bIsLandscape ? " landscape." : " portrait."));
		// The chosen arrays stay in static fields because getContentViewportForDevice reads them.
		Platform.array_width = bIsLandscape ? Platform.iResolutionWidthLandscape : Platform.iResolutionWidthPortrait;
		Platform.array_height = bIsLandscape ? Platform.iResolutionHeightLandscape : Platform.iResolutionHeightPortrait;

		int iResolution = -1;

		int iFallbackResolution = -1;
		//find the closest match
		int iLessPixelsResolution = -1;
		// Starts at Integer.MAX_VALUE so the first entry that fits always becomes the candidate.
		// The largest table entry, 8192x4320, still fits in an int product.
		int iLessPixels = Integer.MAX_VALUE;
		int pixels = Platform.iScreenWidth *  Platform.iScreenHeight;

		// Compared with == to each entry's ratio, so only ratios that come out to exactly the same
		// float count, e.g. 2560x1600 and 1280x800 both give 1.6.
		float aspectRatio = (float)width/(float)height;
		int iAspectRatio = -1;

		// The branches are exclusive, so an entry taken as a same-height fallback is never scored
		// for pixels or aspect ratio. Example: 1366x768 landscape takes XGA (1024x768) and then
		// Nexus4 (1196x768) as fallbacks because 170 is less than 342. No entry has ratio 1.7786,
		// so Nexus4 wins.
		for (int i = 0; i < Platform.array_width.length; i++) {
			if ((Platform.iScreenWidth == Platform.array_width[i])
					&& (Platform.iScreenHeight == Platform.array_height[i])) {
				iResolution = i;
				Log.v(LOG_TAG, "found perfect match " + Platform.sResolutionName[i]);
				break;
			} else if (Platform.iScreenHeight == Platform.array_height[i]
					&& Platform.iScreenWidth > Platform.array_width[i]
					&& (iFallbackResolution == -1 || Platform.iScreenWidth - Platform.array_width[i] < Platform.iScreenWidth
						- Platform.array_width[iFallbackResolution])) {
				iFallbackResolution = i;

				Log.v(LOG_TAG, "closest match = (" + Platform.array_width[iFallbackResolution] + " x " + Platform.array_height[iFallbackResolution] + ")");
			} else if (Platform.iScreenWidth >= Platform.array_width[i]
					&& Platform.iScreenHeight >=  Platform.array_height[i]) {

				int diffpixels = pixels - (Platform.array_width[i] * Platform.array_height[i]);
				if(diffpixels < iLessPixels){
					iLessPixelsResolution = i;
					iLessPixels = diffpixels;
					Log.v(LOG_TAG, "less pixel difference = " + Platform.sResolutionName[i] + " (" + Platform.array_width[i] + " x " + Platform.array_height[i] + ")");
				}

				float res = (float)Platform.array_width[i]/(float)Platform.array_height[i];
				// Later matches overwrite earlier ones, so the last qualifying index wins. For
				// 2560x1600, WXGA is replaced by WUXGA (1920x1200), which is chosen ahead of the
				// pixel-count candidate.
				if(res == aspectRatio){
					iAspectRatio = i;
					Log.v(LOG_TAG, "aspect ratio match = " + Platform.sResolutionName[i] + " (" + Platform.array_width[i] + " x " + Platform.array_height[i] + ")" + " = " + aspectRatio);
				}
			}
		}

		if (iResolution == -1) {
			if (iAspectRatio != -1) {
				iResolution = iAspectRatio;
			} else if (iFallbackResolution != -1) {
				iResolution = iFallbackResolution;
			} else if (iLessPixelsResolution != -1) {
				iResolution = iLessPixelsResolution;
			} else {
				// Index 0 is HVGA, used when no entry fits inside the screen at all.
				iResolution = 0;
			}
		}

		Platform.iResolutionIndex = iResolution;
		Platform.sPlatformLayout = Platform.sResolutionName[Platform.iResolutionIndex];
		// Cached here, so the content viewport always reflects this first layout.
		Platform.getContentViewportForDevice();

		Log.v(LOG_TAG, "Screen Layout: " + Platform.sPlatformLayout);
		// Called only so the platform id is decided and logged now; the return value is discarded.
		Platform.GetPlatformId();

		return Platform.sPlatformLayout;
	}

	/**
	 * Renderer strings are inserted as they were passed to setRendererInformation.
	 */
	private static String getRendererInformation() {

		String renderInfo = "{ "
				+ "\"Name\": \"" + "OpenGL" + "\""
				+ ", \"Vendor\": \"" + Platform.sVendor + "\""
				+ ", \"Renderer\": \"" + Platform.sRenderer + "\""
				+ ", \"Version\": \"" + Platform.sVersion + "\""
				+ ", \"Shader\": \"" + Platform.sShaderLanguageVersion + "\""
				+ ", \"MaxTextuteSize\": " + Platform.iMaxTextureSize
				+ "}";

				return renderInfo;
	}

	public static int getScreenHeight() {
		return Platform.iScreenHeight;
	}

	public static int getScreenWidth() {
		return Platform.iScreenWidth;
	}

	/**
	 * Converts a screen point into stage units by removing the letterbox offset and applying the
	 * inverted stage scale. getStageViewportForDevice must already have run, because
	 * mViewportStage and fScaleFactorStage are only set there. Example: screen 1920x1080, stage
	 * 1280x720 gives offset 0,0 and factor 0.667, so (960,540) maps to (640,360).
	 */
	public static PointF getStageCoordinates(float fX, float fY) {
		float fNewX = (fX - Platform.mViewportStage.left) * fScaleFactorStage;
		float fNewY = (fY - Platform.mViewportStage.top) * fScaleFactorStage;
		PointF inPoint = new PointF(fNewX, fNewY);
		return inPoint;
	}

	public static int getStageHeight() {
		return Platform.iStageHeight;
	}

	/**
	 * Same fit-and-centre method as the content viewport, but against the stage size. The result
	 * is cached, so stage sizes changed by setStageLayout afterwards no longer affect it.
	 */
	static public Rect getStageViewportForDevice() {
		if (Platform.mViewportStage != null) {
			return Platform.mViewportStage;
		}

		Platform.mViewportStage = new Rect();

		float scaleX = (float)Platform.iScreenWidth / Platform.iStageWidth;
		float scaleY = (float)Platform.iScreenHeight	/ Platform.iStageHeight;

		Platform.fScaleFactorStage = (scaleX <= scaleY ? scaleX : scaleY);

		Platform.mViewportStage.right = (int)(Platform.iStageWidth * Platform.fScaleFactorStage);
		Platform.mViewportStage.bottom = (int)(Platform.iStageHeight * Platform.fScaleFactorStage);

		Platform.mViewportStage.left = (Platform.iScreenWidth - Platform.mViewportStage.right) / 2;
		Platform.mViewportStage.top = (Platform.iScreenHeight - Platform.mViewportStage.bottom) / 2;

		Log.v(LOG_TAG,  "scaling: (" + Platform.iStageWidth + " x " + Platform.iStageHeight + ") * " + fScaleFactorStage);

		// Inverted after logging, so the log shows the screen-per-stage scale and the stored field
		// holds stage-per-screen.
		Platform.fScaleFactorStage = 1f/ Platform.fScaleFactorStage;

		return Platform.mViewportStage;
	}
	public static int getStageWidth() {
		return Platform.iStageWidth;
	}
	
	/**
	 * Builds a JSON array, putting a comma before every entry except the first, e.g.
	 * ["arm64-v8a","armeabi-v7a"].
	 */
	private static String getSupportedAbis() {
		String supportedAbis = "[";

		String szAppend = "";
		for (String abi : Build.SUPPORTED_ABIS) {
			supportedAbis += szAppend + "\"" + abi + "\"";
			szAppend = ",";
		}
		supportedAbis += "]";

		return supportedAbis;
	}


	/**
	 * The stageRendering entry re-inverts the stored stage factor. Before the stage viewport
	 * exists, that factor is 0 and the float division prints Infinity.
	 */
	private static String getSystemInformation() {
		String sysInfo = "{ "
				+ "\"name\": \"" + "Android" + "\""
				+ ", \"platformId\": \"" + Platform.GetPlatformId()+ "\""
				+ ", \"fidelity\": \"" + Platform.GetPlatformFidelity()+ "\""
				+ ", \"Memory\": " + getMemoryInfo()
				+ ", \"manufacturer\": \"" + Build.MANUFACTURER + "\""
				+ ", \"model\": \"" + Build.MODEL + "\""
				+ ", \"product\": \"" + Build.PRODUCT + "\""
				+ ", \"device\": \"" + Build.DEVICE + "\""
				+ ", \"display\": \"" + Build.FINGERPRINT + "\""
				+ ", \"FirmwareVersion\": \"" + System.getProperty("os.version") + "\""
				+ ", \"FirmwareVersionIncremental\": \"" + Build.VERSION.INCREMENTAL + "\""
				+ ", \"OSVersion\": \"" + Build.VERSION.RELEASE + "\""
				+ ", \"AndroidAPI\": \"" + Build.VERSION.SDK_INT + "\""
				+ ", \"hasTouchScreen\": " + String.valueOf(Platform.HasTouchscreen())
				+ ", \"ABIs\": " + getSupportedAbis()
				+ ", \"fire_tv\": " + String.valueOf(MainActivity.getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"))
				+ ", \"low_power\": " + String.valueOf(MainActivity.getContext().getPackageManager().hasSystemFeature("amazon.hardware.low_power"))
				+ ", \"stageRendering\": \"" + "(" + Platform.getStageWidth() + " x " + Platform.getStageHeight() + ") * " + String.valueOf(1.0f / Platform.fScaleFactorStage) + "\""
				+ "}";

				return sysInfo;
	}

	/**
	 * Kept only for reporting; the extensions string is stored but not included in
	 * getRendererInformation.
	 */
	public static void setRendererInformation(String vendor, String renderer, String version, String extensions, String shaderLanguageVersion, int max_texture_size) {
		Platform.sVendor = vendor;
		Platform.sRenderer = renderer;
		Platform.sVersion = version;
		Platform.sExtensions = extensions;
		Platform.sShaderLanguageVersion = shaderLanguageVersion;
		Platform.iMaxTextureSize = max_texture_size;
	}

	/**
	 * The == tests work because GetPlatformId and GetPlatformFidelity return the class's own
	 * constant references. AFTM devices take the qHD stage, HIGH fidelity takes FullHD and every
	 * other case takes HD, all read as integers from ResourceManager.
	 */
	public static void setStageLayout() {
		String platformID = Platform.GetPlatformId();
		if (platformID == Platform.PLATFORM_AFTM) {
			Platform.iStageWidth = ResourceManager.instance.getResourceInteger("StageWidthqHD");
			Platform.iStageHeight = ResourceManager.instance.getResourceInteger("StageHeightqHD");
		} else {
			String platformFidelity = Platform.GetPlatformFidelity();
			if (platformFidelity == Platform.FIDELITY_HIGH) {
				Platform.iStageWidth = ResourceManager.instance.getResourceInteger("StageWidthFullHD");
				Platform.iStageHeight = ResourceManager.instance.getResourceInteger("StageHeightFullHD");
			} else {	
				Platform.iStageWidth = ResourceManager.instance.getResourceInteger("StageWidthHD");
				Platform.iStageHeight = ResourceManager.instance.getResourceInteger("StageHeightHD");
			}
		}
	}

	/**
	 * Only instance of the class, returned by getInstance; all state lives in static fields, so it
	 * carries no data of its own.
	 */
	private static Platform instance = new Platform();

	/**
	 * Cached viewports, null until their getters first run.
	 */
	private static Rect mViewport;
	private static Rect mViewportStage;

	/**
	 * Both scale factors are stored inverted, as stage or content units per screen pixel.
	 */
	private static float fScaleFactor;
	private static float fScaleFactorStage;
	private static int iScreenWidth;
	private static int iScreenHeight;
	/**
	 * Index into the active tables and sResolutionName, set by getPlatformLayout. It is -1 only
	 * briefly during that method.
	 */
	private static int iResolutionIndex;
	private static int[] array_width;
	private static int[] array_height;

	private static String sVendor;
	private static String sRenderer;
	private static String sVersion;
	private static String sExtensions;
	private static String sShaderLanguageVersion;
	private static int iMaxTextureSize;

	/**
	 * Stage size in stage units; it starts at 1280x720 and changes only in setStageLayout.
	 */
	private static int iStageWidth = DEFAULT_STAGE_WIDTH;
	private static int iStageHeight = DEFAULT_STAGE_HEIGHT;


	// entries line up by index with sResolutionName
	private static final int iResolutionWidthLandscape[] = { 480, 568,
	                                                         800, 854,
	                                                         960, 1024,
	                                                         1024, 1024,
	                                                         1024, 1196,
	                                                         1280, //HD
	                                                         1280, //Nexus7
	                                                         1280, //LargeWS
	                                                         1280, //WXGA
	                                                         1920, //FullHD
	                                                         1920, //WUXGA
	                                                         2048, //2K
	                                                         3840, //4KUHD
	                                                         4096, //4K
	                                                         7680, //8KUHD
	                                                         8192 //8K 
	                                                        };
	/**
	 * Heights for each landscape entry; an index picks the same resolution in all four tables and
	 * in sResolutionName.
	 */
	private static final int iResolutionHeightLandscape[] = { 320, 320,
	                                                          480, 480,
	                                                          540, 552,
	                                                          580, 600,
	                                                          768, 768,
	                                                          720, //HD
	                                                          736, //Nexus7
	                                                          752, //LargeWS
	                                                          800, //WXGA
	                                                          1080, //FullHD
	                                                          1200, //WUXGA
	                                                          1080, //2K
	                                                          2160, //4KUHD
	                                                          2160, //4K
	                                                          4320, //8KUHD
	                                                          4320 //8K
	                                                         };

	/**
	 * Portrait widths. Most portrait entries are the landscape ones with the sides swapped, but
	 * some differ, e.g. index 5 is 1024x552 landscape and 600x976 portrait.
	 */
	private static final int iResolutionWidthPortrait[] = { 320, 320,
	                                                       480,  480,
	                                                       540,  600,
	                                                       600,  600,
	                                                       768,  768,
	                                                       720, //HD
	                                                       800, //Nexus7
	                                                       800, //LargeWS
	                                                       800, //WXGA
	                                                       1080, //FullHD
	                                                       1200, //WUXGA
	                                                       1080, //2K
	                                                       2160, //4KUHD
	                                                       2160, //4K
	                                                       4320, //8KUHD
	                                                       4320 //8K
	                                                      };


	private static final int iResolutionHeightPortrait[] = { 480, 568
	                                                        , 800, 854
	                                                        , 960, 976
	                                                        , 1004, 1024
	                                                        , 1024, 1184
	                                                        , 1280 //HD
	                                                        , 1205 //Nexus7
	                                                        , 1232 //LargeWS
	                                                        , 1280 //WXGA
	                                                        , 1920 //FullHD
	                                                        , 1920 //WUXGA
	                                                        , 2048 //2K
	                                                        , 3840 //4KUHD
	                                                        , 4096 //4K
	                                                        , 7680 //8KUHD
	                                                        , 8192 //8K 
	                                                       };

	/**
	 * Layout names returned by getPlatformLayout, indexed in step with the four size tables. All
	 * five arrays hold 21 entries.
	 */
	private static final String sResolutionName[] = { 
		"HVGA",  
		"iPhone5",  
		"WVGA",
		"MedWS", 
		"qHD", 
		"NormalWS", 
		"Fire",
		"WSVGA", 
		"XGA",
		"Nexus4",  
		"HD", 
		"Nexus7", 
		"LargeWS",
		"WXGA", 
		"FullHD",
		"WUXGA",
		"2K",
		"4KUHD",
		"4K",
		"8KUHD",
		"8K"};

	/**
	 * Enables the early-call error log in getContentScaleFactorForDevice.
	 */
	public static boolean mDebug = false;
	public static float fVolume = 1.0f;	
}

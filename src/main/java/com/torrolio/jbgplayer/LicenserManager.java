/*
 * Connects the app to the framework's LicenseManager. init picks a licenser, registers it with the
 * framework and stores the sku. initialize, unInitialize, PrepareLicense and the supported path of
 * checkLicense post their framework calls to the UI thread of MainActivity's activity. The
 * framework reports back through the ILicenseListener callbacks on the single instance, which
 * update static flags. Results whose sku matches the stored sku are passed to JNILicenseManager.
 */
package com.torrolio.jbgplayer;

import android.app.Activity;
import android.util.Log;

import com.torrolio.framework.GoogleLicenseManager;
import com.torrolio.framework.ILicenseListener;
import com.torrolio.framework.JBGLicenseManager;
import com.torrolio.framework.LicenseManager;

public class LicenserManager implements ILicenseListener {
    private static String LOG_TAG = LicenserManager.class.getSimpleName();

    public static final String LICENSER_AMAZON = "amazon";
    public static final String LICENSER_GOOGLE = "google";
    public static final String LICENSER_OUYA   = "ouya";
    public static final String LICENSER_JBG    = "jbg";

    /**
     * The only instance, since the constructor is private; initialize passes it to the framework
     * as the listener.
     */
    public static LicenserManager instance = new LicenserManager();

    /**
     * Set by init and replaced by every PrepareLicense call; callback skus are compared against
     * it.
     */
    private static String sLicenseSku = null;

    /**
     * True between onLicenseCheckBegin and onLicenseCheckEnd; initialize and unInitialize do
     * nothing while it is set.
     */
    private static boolean bIsChecking = false;
    private static boolean bIsPreparing = false;
    private static boolean bIsPrepared = false;

    /**
     * Set by the first PrepareLicense run and never cleared in this class, so later calls only
     * replace the stored sku and start no new check.
     */
    private static boolean bIsLicensePreparing = false;
    private static boolean bIsLicensePrepared = false;

    private LicenserManager() {
    }

    private static native void NativeOnPurchaseFailed(String productId, boolean cancelled);
    private static native void NativeOnPurchaseSuccessful(String productId, String receipt);
    private static native void NativeOnQueryItems(String items);
    private static native void NativeOnRestorePurchase(String productId, String receipt);
    private static native void NativeOnRestorePurchaseComplete(boolean success);

    /**
     * Only the four named licensers are accepted. Anything else is logged and leaves both the
     * preparing flags and the stored sku unchanged. Only "google" and "jbg" register a licenser
     * with the framework.
     */
    public static void init(final String licenser, final String sku) {
        if(LICENSER_AMAZON.equals(licenser)) {
            bIsPreparing = true;
            bIsPrepared = false;
        } else if(LICENSER_GOOGLE.equals(licenser)) {
            bIsPreparing = true;
            bIsPrepared = false;
            // The licenser is registered under its name before being made current, so
            // setCurrentLicenser can find it by that name.
            LicenseManager.instance.addLicenser(LICENSER_GOOGLE, new GoogleLicenseManager());
            LicenseManager.instance.setCurrentLicenser(licenser);
		} else if(LICENSER_OUYA.equals(licenser)) {
			bIsPreparing = true;
			bIsPrepared = false;
		} else if(LICENSER_JBG.equals(licenser)) {
			bIsPreparing = true;
			bIsPrepared = false;
			LicenseManager.instance.addLicenser(LICENSER_JBG, new JBGLicenseManager());
			LicenseManager.instance.setCurrentLicenser(licenser);
		} else
		{
			Log.e(LOG_TAG, "Unsupported licenser for platform " + licenser);
			return;
		}
        sLicenseSku = sku;
    }

    public boolean IsSupported() {
        return LicenseManager.instance.IsSupported();
    }

    public void PrepareLicense(final String sku) {
        Activity activity = MainActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sLicenseSku = sku;
                if (!bIsLicensePreparing) {
                    bIsLicensePreparing = true;
                    LicenseManager.instance.checkLicense(sku);
                }
            }
        });
    }

    @Override
    public void checkLicense(final String sku) {
        if (!IsSupported()) {
            // The framework is not reached at all here; a stored sku that matches is reported
            // straight away as a purchase that did not complete.
            if (sku.equals(sLicenseSku) || sku.equals(sLicenseSku.toLowerCase())) {
                JNILicenseManager.getInstance().onPurchaseComplete(false);
            }
            return;
        }

        Activity activity = MainActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LicenseManager.instance.checkLicense(sku);
            }
        });
    }

    public void initialize() {
        Activity activity = MainActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!bIsChecking)
                    LicenseManager.instance.initialize(null, instance);
            }
        });
    }

    @Override
    public void onInitializeComplete(boolean success) {
        // Preparing ends whatever the outcome. bIsPrepared becomes true only on success; after a
        // failure it stays false, as init left it.
        bIsPreparing = false;
        if (success) {
            bIsPrepared = true;
        }
    }

    @Override
    public void onLicenseCheckBegin() {
        bIsChecking = true;
    }

    @Override
    public void onLicenseCheckEnd() {
        bIsChecking = false;
    }

    @Override
    public void onLicenseChecked(String sku, boolean success, String licenseKey) {
        // The sku matches exactly or the stored sku's lowercase form. For a stored "Full_Game",
        // "full_game" matches, but "FULL_GAME" does not.
        if (sku.equals(sLicenseSku) || sku.equals(sLicenseSku.toLowerCase())) {
            JNILicenseManager.getInstance().onPrepareComplete(success);
        }
    }

    @Override
    public void onUninitializeComplete() {
        // Both flags return to the state before init, so a later initialize starts from not
        // prepared.
        bIsPreparing = false;
        bIsPrepared = false;
    }

    public void unInitialize() {
        Activity activity = MainActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!bIsChecking) {
                    LicenseManager.instance.unInitialize();
                }
            }
        });
    }
}

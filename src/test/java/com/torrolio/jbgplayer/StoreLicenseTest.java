/*
 * Each test launches MainActivity with its assets marked installed and empties the engine's call
 * record. It then drives JNIStore and JNILicense and waits up to 5 s for the expected native
 * callback line, which is the call name followed by its space-separated arguments.
 * UnpaidStoreManager backs the store, so no purchase ever succeeds. The static purchase flag and
 * the owned SKUs outlive a test, so they are reset after each one.
 */
package com.torrolio.jbgplayer;

import android.app.DownloadManager;
import android.content.Context;

import com.torrolio.framework.UnpaidStoreManager;
import com.torrolio.stubs.Host;
import com.torrolio.stubs.engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Purchases and licence as the engine asks for them (JNIStore, JNILicense), against the unpaid
 * store stand-in and the licensers.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLicenseTest
{
	private static final String LICENCE = "com.torrolio.tjpp9.license";
	private static final String COINS = "com.torrolio.tjpp9.coins";
	private static final String EPISODE = "com.torrolio.tjpp9.episode";

	private final JNILicense mLicense = new JNILicense();

	@Before
	public void launch()
	{
		Host.launchInstalled();
		// Clearing after the launch keeps calls made while starting from matching later awaits or
		// showing up in journal().
		Engine.clear();
	}

	@After
	public void restore()
	{
		MainActivity.bEnableInAppPurchases = true;
		UnpaidStoreManager.setOwnedSkus();
		// A prepare without purchases leaves StoreManager's licence prepare pending; a restore ends it.
		JNIStore.RestoreStorePurchases();
	}

	@Test
	public void purchasesAreRefusedAndTheGameStaysDemo()
	{
		mLicense.prepare();
		assertEquals("NativeOnPrepareComplete true", Engine.await("NativeOnPrepareComplete", 5000));
		JNIStore.RequestPurchase(COINS);
		// UnpaidStoreManager completes every request unpaid, which reaches the engine as
		// NativeOnPurchaseFailed with the SKU and false.
		assertEquals("NativeOnPurchaseFailed " + COINS + " false", Engine.await("NativeOnPurchaseFailed", 5000));
		mLicense.purchase();
		assertEquals("NativeOnPurchaseComplete false", Engine.await("NativeOnPurchaseComplete", 5000));
		assertTrue(mLicense.isDemo());
	}

	@Test
	public void restoreOfAnEmptyInventoryCompletes()
	{
		JNIStore.RestoreStorePurchases();
		assertEquals("NativeOnRestorePurchaseComplete true", Engine.await("NativeOnRestorePurchaseComplete", 5000));
		// A zero wait checks that nothing was restored; the trailing space keeps the prefix from
		// matching NativeOnRestorePurchaseComplete.
		assertNull(Engine.await("NativeOnRestorePurchase ", 0));
	}

	@Test
	public void ownedSkuIsRestored()
	{
		UnpaidStoreManager.setOwnedSkus(EPISODE);
		JNIStore.RestoreStorePurchases();
		// After the SKU comes an empty second argument, hence the trailing space.
		assertEquals("NativeOnRestorePurchase " + EPISODE + " ", Engine.await("NativeOnRestorePurchase ", 5000));
	}

	@Test
	public void skuMetaDataReachesTheEngine()
	{
		JNIStore.QueryItemsMetaDataJson("[\"" + COINS + "\",\"" + EPISODE + "\"]");
		// The unpaid store answers each SKU of the array with one {"sku": ...} object, in the same
		// order.
		assertEquals("NativeOnQueryItems [{\"sku\":\"" + COINS + "\"},{\"sku\":\"" + EPISODE + "\"}]",
				Engine.await("NativeOnQueryItems", 5000));
	}

	@Test
	public void withoutPurchasesTheGoogleLicenserAnswersLicensed()
	{
		MainActivity.bEnableInAppPurchases = false;
		assertFalse(JNIStore.IsBillingSupported());
		mLicense.prepare();
		// GoogleLicenseManager ignores the check (IGNORE_LICENSE_CHECK), so Play's refusal is never asked.
		assertEquals("NativeOnPrepareComplete true", Engine.await("NativeOnPrepareComplete", 5000));
	}

	@Test
	public void jbgLicenserAnswersUnlicensedWhenItsDownloadFails()
	{
		LicenserManager.init(LicenserManager.LICENSER_JBG, LICENCE);
		// The JBG licenser replaces the platform's for this test only; the finally block puts the
		// store's licenser back so later tests see it.
		LicenserManager.instance.initialize();
		MainActivity.bEnableInAppPurchases = false;
		try
		{
			mLicense.prepare();
			// The system's download of license_url fails, as nothing serves it.
			ShadowDownloadManager downloads = shadowOf((DownloadManager) MainActivity.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
			// The licence download is the last request the download manager received; failing it
			// is what makes the prepare answer unlicensed.
			DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
			assertEquals("http://127.0.0.1:38299/license.json", shadowOf(request).getUri().toString());
			shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
			assertEquals("NativeOnPrepareComplete false", Engine.await("NativeOnPrepareComplete", 5000));
		}
		finally
		{
			LicenserManager.init(Platform.GetStoreId(), LICENCE);
		}
	}

	@Test
	public void withoutPurchasesRequestsFailAtOnce()
	{
		mLicense.prepare();
		MainActivity.bEnableInAppPurchases = false;
		// Clearing after the prepare leaves only the two failures; journal() is read without
		// waiting, so both must be recorded during the calls themselves.
		Engine.clear();
		JNIStore.RequestPurchase(COINS);
		mLicense.purchase();
		assertEquals("[NativeOnPurchaseFailed " + COINS + " false, NativeOnPurchaseComplete false]", Engine.journal().toString());
	}
}

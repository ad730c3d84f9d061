/*
 * Runs MainActivity's first-launch asset install against ContentServer on the loopback address,
 * and runs Unzip directly on zips built in the cache folder, then checks extracted files, dialogs
 * and saved progress. Before each test the installed files are deleted and free space is
 * registered; the content server, once started, keeps running across tests. Results arrive
 * asynchronously, so the helpers idle Robolectric's main looper and sleep until a probe yields a
 * value.
 */
package com.torrolio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torrolio.TJPP9Loader.R;
import com.torrolio.framework.ModalProgressDialog;
import com.torrolio.framework.StorageManager;
import com.torrolio.jbgplayer.Parameters;
import com.torrolio.stubs.ContentServer;
import com.torrolio.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssetInstallTest
{
	/**
	 * The app's files folder, where assets are installed and read back from.
	 */
	private File mDir;

	@Before
	public void setUp()
	{
		// Install folders of earlier tests stay in StorageManager's static mount list.
		StorageManager.instance.deleteInstalledFiles();
		// Robolectric's StatFs reports no free space until a volume is registered.
		ShadowStatFs.registerStats("/", 1000, 1000, 1000);
		ContentServer.start();
		mDir = RuntimeEnvironment.getApplication().getFilesDir();
	}

	@Test
	public void firstLaunchInstallsThenStartsTheEngineAndSecondLaunchDoesNotExtract() throws Exception
	{
		final Activity first = Host.launch().get();
		assertNotNull(await(() -> Host.engineView(first)));
		assertEquals("placeholder launcher.swf", read("launcher.swf"));
		assertEquals("placeholder pause.swf", read("pause.swf"));

		// Had the second launch extracted again, pause.swf would be back to its placeholder text;
		// idle(200) gives any such work time to run.
		Files.writeString(new File(mDir, "pause.swf").toPath(), "kept");
		assertNotNull(Host.engineView(Host.launch().get()));
		idle(200);
		assertEquals("kept", read("pause.swf"));
		assertEquals(mDir.getAbsolutePath() + "/", new Parameters().getAssetsDirectory());
	}

	@Test
	public void entryOutsideTheFolderFailsWithTheErrorDialog() throws Exception
	{
		// This entry name resolves to the parent of the files folder, where the test checks that
		// evil never appears.
		ContentServer.serve("../evil");
		try
		{
			Activity activity = Host.launch().get();
			String title = activity.getString(R.string.assets_extraction_error_title);
			AlertDialog dialog = await(() ->
			{
				// Only a dialog with the error title is accepted, since another alert may be the
				// latest one shown during the install.
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && title.equals(shadowOf(d).getTitle().toString()) ? d : null;
			});
			assertNotNull(dialog);
			assertEquals(activity.getString(R.string.assets_extraction_error_message), shadowOf(dialog).getMessage().toString());
			assertFalse(new File(mDir.getParentFile(), "evil").exists());
			assertNull(Host.engineView(activity));

			// The neutral button ends the activity once the looper runs.
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			idle(0);
			assertTrue(activity.isFinishing());
		}
		finally
		{
			ContentServer.serve();
		}
	}

	@Test
	public void resumedInstallSkipsTheFilesAlreadyDone() throws Exception
	{
		Files.writeString(new File(mDir, "launcher.swf").toPath(), "done before");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Saved progress of an install stopped after its first entry: one file to skip, and 21
		// bytes left, the length of "placeholder pause.swf" (12 + 9) out of 45 in all.
		prefs.edit().putLong("assets_skip_number", 1).putLong("assets_size_left", 21).commit();

		final Activity activity = Host.launch().get();
		assertNotNull(await(() -> Host.engineView(activity)));
		assertEquals("done before", read("launcher.swf"));
		assertEquals("placeholder pause.swf", read("pause.swf"));
		assertFalse(prefs.contains("assets_skip_number"));
	}

	@Test
	public void localZipReportsItsRealUncompressedSize() throws Exception
	{
		List<String> got = extractLocalZip("a.swf", "b/c.swf");
		// The reported size is the sum of both entries, 3000 + 1234 = 4234.
		assertEquals("UNZIP_SUCCESS 4234", await(() -> got.isEmpty() ? null : got.get(0)));
		assertEquals(1234, new File(RuntimeEnvironment.getApplication().getCacheDir(), "out/b/c.swf").length());
	}

	@Test
	public void failedExtractionIsReportedOnce() throws Exception
	{
		List<String> got = extractLocalZip("../evil");
		assertNotNull(await(() -> got.isEmpty() ? null : got));
		// The extra wait gives a second report time to arrive; exactly one must be in the list.
		idle(200);
		assertEquals(List.of("UNZIP_FAILED 3000"), got);
	}

	@Test
	public void progressDialogShowsItsNumbersInTheDefaultFormat()
	{
		ModalProgressDialog dialog = new ModalProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.show();
		dialog.setMax(10);
		dialog.setProgress(5);
		// The looper is drained so anything the dialog posted runs before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5/10", ((TextView) ShadowDialog.getLatestDialog().findViewById(1003)).getText().toString());
	}

	/**
	 * Extracts a local zip whose entries are 3000 bytes, then 1234 bytes each, into the cache
	 * folder's out/; each result it reports is added to the list as "result size".
	 */
	private static List<String> extractLocalZip(String... entries) throws Exception
	{
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (int i = 0; i < entries.length; i++)
			{
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(new byte[i == 0 ? 3000 : 1234]);
			}
		}
		// The callbacks may add from another thread while await reads the list.
		final List<String> got = new CopyOnWriteArrayList<String>();
		Unzip.IUnzip callbacks = new Unzip.IUnzip()
		{
			public AssetManager getAssetManager() { return null; }
			public void ExtractionProgress(long numFilesExtracted, long bytesLeft) {}
			public void AssetsExtracted(Unzip.AssetExtractState result, long uncompressedSize, String errorTag)
			{
				got.add(result + " " + uncompressedSize);
			}
		};
		// Results come only through AssetsExtracted, so the list is returned empty and filled
		// later; the output folder path ends with a slash.
		new Unzip(zip.getPath(), "t", "m", zip.getParent() + "/out/", 0, 0, callbacks).Extract(Robolectric.buildActivity(Activity.class).setup().get());
		return got;
	}

	private String read(String name) throws Exception
	{
		return Files.readString(new File(mDir, name).toPath());
	}

	/** Idles the main looper until the probe gives a value, or null after about 10 s. */
	private static <T> T await(Callable<T> probe) throws Exception
	{
		T value;
		// Up to 1000 rounds of idle(10) make at least 10 s of sleep; the probe is called again
		// after each round, and its last value, null included, is returned.
		for (int i = 0; (value = probe.call()) == null && i < 1000; i++)
			idle(10);
		return value;
	}

	private static void idle(long ms) throws InterruptedException
	{
		// Idling before and after the sleep runs the tasks already queued, then those that
		// background work posted meanwhile.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

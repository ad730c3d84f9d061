/*
 * Stand-in for the game's content server, the server behind assets_manifest_url. On
 * 127.0.0.1:38210 it answers GET /assets.json with {"assetsUrl", "uncompressedSize"} and serves
 * /assets.zip: placeholder game files (swf_launcher_name, pause_screen_name) zipped here in code.
 */
package com.torrolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrolio.TJPP9Loader.R;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentServer
{
	private static HttpServer sServer;
	private static volatile byte[] sZip;
	private static volatile long sSize;

	private ContentServer() {}

	/**
	 * Starts the server with the placeholder game files; does nothing when it already runs.
	 */
	public static synchronized void start()
	{
		if (sServer != null)
			return;
		serve();
		try
		{
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 38210), 0);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		sServer.createContext("/assets.json", ex -> reply(ex, ("{\"assetsUrl\": \"http://127.0.0.1:38210/assets.zip\", \"uncompressedSize\": " + sSize + "}").getBytes()));
		sServer.createContext("/assets.zip", ex -> reply(ex, sZip));
		sServer.start();
	}

	public static synchronized void stop()
	{
		if (sServer != null)
			sServer.stop(0);
		sServer = null;
	}

	/**
	 * From now on serves a zip of these entry names, each holding "placeholder <name>"; no names
	 * means the placeholder game files again.
	 */
	public static synchronized void serve(String... names)
	{
		if (names.length == 0)
			names = new String[] { RuntimeEnvironment.getApplication().getString(R.string.swf_launcher_name),
				RuntimeEnvironment.getApplication().getString(R.string.pause_screen_name) };
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		long size = 0;
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			for (String name : names)
			{
				byte[] data = ("placeholder " + name).getBytes();
				out.putNextEntry(new ZipEntry(name));
				out.write(data);
				size += data.length;
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		sZip = zip.toByteArray();
		sSize = size;
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}

/*
 * Stand-in for the native game engine (libjbgplayer), which is not rebuilt here. Robolectric
 * shadows in this package replace every `native` method of the com.torrolio classes: each call
 * is recorded in this one journal, which tests read, and printed as one line ("engine: ...").
 */
package com.torrolio.stubs.engine;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Engine
{
	private static final List<String> sJournal = new ArrayList<String>();

	private Engine() {}

	/**
	 * Records one native call as its name followed by its arguments, separated by spaces.
	 */
	public static void record(String name, Object... args)
	{
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args)
		{
			line.append(' ').append(arg instanceof byte[] ? new String((byte[]) arg) : String.valueOf(arg));
		}
		synchronized (sJournal)
		{
			sJournal.add(line.toString());
		}
		System.out.println("engine: " + line);
	}

	public static List<String> journal()
	{
		synchronized (sJournal)
		{
			return new ArrayList<String>(sJournal);
		}
	}

	public static void clear()
	{
		synchronized (sJournal)
		{
			sJournal.clear();
		}
	}

	/**
	 * Runs the main looper until a journal line starts with the given text, and returns that line,
	 * or null when none came within the time.
	 */
	public static String await(String prefix, long timeoutMs)
	{
		// Counted here: Robolectric's clock stands still in instrumented code such as this.
		for (long waited = 0; ; waited += 10)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : journal())
			{
				if (line.startsWith(prefix))
				{
					return line;
				}
			}
			if (waited >= timeoutMs)
			{
				return null;
			}
			try { Thread.sleep(10); } catch (InterruptedException e) { return null; }
		}
	}
}

package com.torrolio.jbgplayer;

/**
 * Contains general debug global flags.
 */
public interface Debug
{
	/**
	 * Enable this flag to enable debug code.
	 */
	public static final boolean ENABLED = false;

	/**
	 * The version of the Native Library.
	 */
	public static final String sLibraryVersion = "shipping";

} // Debug

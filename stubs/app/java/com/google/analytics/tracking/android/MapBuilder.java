// Stand-in for Google Analytics v3's MapBuilder (no registry serves it): builds a hit's fields,
// named as in the Measurement Protocol, from its arguments.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Google Analytics v3's MapBuilder, this stub has no public set method, so hits carry only
 * the fields its four factory methods fill in.
 */
public class MapBuilder
{
	private final Map<String, String> mMap = new HashMap<String, String>();

	private MapBuilder(String hitType)
	{
		mMap.put("&t", hitType);
	}

	private MapBuilder put(String key, Object value)
	{
		mMap.put(key, String.valueOf(value));
		return this;
	}

	public static MapBuilder createAppView()
	{
		return new MapBuilder("appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, long value)
	{
		return new MapBuilder("event").put("&ec", category).put("&ea", action).put("&el", label).put("&ev", value);
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, double revenue, double tax, double shipping, String currencyCode)
	{
		return new MapBuilder("transaction").put("&ti", transactionId).put("&ta", affiliation).put("&tr", revenue)
				.put("&tt", tax).put("&ts", shipping).put("&cu", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category, double price, long quantity, String currencyCode)
	{
		return new MapBuilder("item").put("&ti", transactionId).put("&in", name).put("&ic", sku).put("&iv", category)
				.put("&ip", price).put("&iq", quantity).put("&cu", currencyCode);
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(mMap);
	}
}

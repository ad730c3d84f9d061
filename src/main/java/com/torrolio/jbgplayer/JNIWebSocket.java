/*
 * Forwards native WebSocket calls to the shared JNIecastManager instance; path is passed as its
 * appName, which is appended directly after the port.
 */
package com.torrolio.jbgplayer;

public class JNIWebSocket 
{
	private static final String LOG_TAG = JNIWebSocket.class.getSimpleName();
	
	public JNIWebSocket()
	{
	}
	
	public void connect(String address, int port, String path, boolean useHttps)
	{
		JNIecastManager.getInstance().connect(address, port, path, useHttps);
	}
	
	public void destroy()
	{
		JNIecastManager.getInstance().destroy();
	}
	
	public void disconnect()
	{
		JNIecastManager.getInstance().disconnect();
	}
	
	public boolean isConnected()
	{
		return JNIecastManager.getInstance().isConnected();
	}
	
	public void sendMessage(String str)
	{
		JNIecastManager.getInstance().sendMessage(str);
	}
}

/*
 * Manages one WebSocket connection through AndroidAsync's default client and reports its events to
 * native code as an event name plus a message. Connection state lives in static flags: connect
 * won't start while a connect or disconnect is under way, the connect callback stores the socket
 * and sets the connected flag on success, and the closed and end callbacks clear that flag.
 * Incoming text is forwarded as MessageReceived, and pings as MessageReceived carrying the ping
 * event name. sendMessage drops messages when no socket is connected.
 */
package com.torrolio.jbgplayer;

import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

public class JNIecastManager 
{	
    private static final String LOG_TAG = JNIecastManager.class.getSimpleName();	
    
    /**
     * Set by init; turns on logging of each call and incoming message.
     */
    private static boolean _debug = false;
    private static JNIecastManager _instance;
    /**
     * _bIsConnecting spans from connect until its callback runs; _bIsDisconnecting is true only
     * while disconnect calls close, and callbacks that run then send no Disconnected event.
     */
    private static boolean _bIsConnecting = false;
    private static boolean _bIsDisconnecting = false;
    private static boolean _bIsConnected = false;
    private static WebSocket _webSocket = null;
    
    private static final String WebSocket_ConnectResult = "WebSocket.ConnectResult";
    private static final String WebSocket_MessageReceived = "WebSocket.MessageReceived";
    private static final String WebSocket_PingMessage = "WebSocket.PingMessage";
    private static final String WebSocket_Disconnected = "WebSocket.Disconnected";
    
    /**
     * Resets the static flags and socket, so a new instance starts disconnected.
     */
    public JNIecastManager()
    {
        _bIsConnecting = false;
        _bIsDisconnecting = false;
        _bIsConnected = false;
        _webSocket = null;
    }
    
    private static native void NativeHandleEvent(String eventName, String msg);
    
    public static JNIecastManager getInstance()
	{
		if (_instance == null) 
		{
	    	_instance = new JNIecastManager();
	    }
	    return _instance;
	}
    
    public static void init( boolean debug )
    {
        _debug = debug;
        getInstance();
    }
    
    /**
     * Returns with no event while a connect or disconnect is in progress; an open connection is
     * closed first through disconnect. The outcome arrives later as a ConnectResult event,
     * "success" or "failure".
     */
    public void connect( String address, int port, String appName, final boolean useHttps )
    {
        if( _debug ) 
        {
            Log.d( LOG_TAG, "connect (" + address + ", " + port + ", " + appName + ", " + useHttps + ")" );
        }
        
        if( _bIsConnecting || _bIsDisconnecting )
        {
            return;
        }
        
        if( _bIsConnected )
        {
            disconnect();
        }
    	
        _bIsConnecting = true;
        
        String webSocketUrl = ( useHttps ? "wss://" : "ws://" ) + address + ":" + port + appName;
        
        // client opens the WebSocket
        AsyncHttpClient.getDefaultInstance().websocket( webSocketUrl, "ecast-v0", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted( Exception ex, WebSocket webSocket )
            {
            	// Cleared before anything else, so after a failure the next connect can proceed.
            	_bIsConnecting = false;
				
            	//Report exceptions
                if( ex != null )
                {
                	Log.e( LOG_TAG, "onCompleted() failed to connect websocket" );
                	Log.e( LOG_TAG, ex.toString() );
                    ex.printStackTrace( );
                    NativeHandleEvent(WebSocket_ConnectResult, "failure");
                }
                //Connected
                else
                {
                    // Socket and flag are set before the callbacks are attached and before success
                    // is reported, so native code may send as soon as it sees success.
                    _webSocket = webSocket;
                    _bIsConnected = true;

                    // add the message callback
                    _webSocket.setStringCallback( new WebSocket.StringCallback() {
                        public void onStringAvailable( String message )
                        {
                            if( _debug ) 
                            {
                                Log.d( LOG_TAG, "onStringAvailable( \"" + message + "\" )" );
                            }
                            NativeHandleEvent(WebSocket_MessageReceived, message);
                        }
                    } );
                    
                    // add the ping callback
                    _webSocket.setPingCallback( new WebSocket.PingCallback() {
                        @Override
                        public void onPingReceived( String message )
                        {
                            if( _debug ) 
                            {
                                Log.d( LOG_TAG, "onPingReceived: " + message);
                            }
                            
                            NativeHandleEvent(WebSocket_MessageReceived, WebSocket_PingMessage);
                        }
                    } );
                    
                    // add the disconnect callback
                    _webSocket.setClosedCallback( new CompletedCallback()
                    {
                        public void onCompleted( Exception ex )
                        {
                        	if( _debug ) 
	                    	{
	                            Log.d( LOG_TAG, "closedCallback: " + ex );
	                        }
                        	
							// The closed and end callbacks do the same work; if both run, native
							// code gets two Disconnected events.
							_bIsConnected = false;
	
	                        // don't report error messages if we intentionally disconnected
	                        if( !_bIsDisconnecting )
	                        {
	                        	NativeHandleEvent(WebSocket_Disconnected, "");
	                        }
                        }
                    } );
                    
                    // add the disconnect callback
                    _webSocket.setEndCallback( new CompletedCallback()
                    {
                        public void onCompleted( Exception ex )
                        {
                        	if( _debug ) 
	                    	{
	                            Log.d( LOG_TAG, "endCallback: " + ex );
	                        }
	
	                        _bIsConnected = false;
	                        
	                        // don't report error messages if we intentionally disconnected
	                        if( !_bIsDisconnecting )
	                        {
	                        	NativeHandleEvent(WebSocket_Disconnected, "");	                        	
	                        }
	                    }
                    } );

                    NativeHandleEvent(WebSocket_ConnectResult, "success");
                }
            }
        } );
    }
    
    /**
     * Resets _bIsConnecting too, so a connect still waiting for its callback no longer blocks a
     * new connect.
     */
    public void destroy()
    {
    	if (_debug) 
    	{
    		Log.d( LOG_TAG, "destroy ()" );
    	}
    	
    	disconnect();
    	
        _bIsDisconnecting = false;
        _bIsConnecting = false;
        _bIsConnected = false;
    }
    
    public void disconnect()
    {
    	if (_debug) 
    	{
    		Log.d( LOG_TAG, "disconnect ()" );
    	}
    	
    	// Acts only on an open socket; after a dropped connection the old reference stays until a
    	// successful connect replaces it.
    	if( _webSocket != null && _bIsDisconnecting == false && _bIsConnected )
    	{
    		_bIsDisconnecting = true;
    		
    		_webSocket.close();
    		_bIsConnected = false;
    		_bIsDisconnecting = false;
    		_webSocket = null;
    	}        
    }
    
    public boolean isConnected()
    {
        return _bIsConnected;
    }
    
    public void sendMessage(String message)
    {
        if( _debug ) 
        {
            Log.d( LOG_TAG, "sendMessage (" + message + ")" );
        }
        
        // A missing socket or cleared flag drops the message, logging only in debug mode, and
        // nothing is reported to native code.
        if( _webSocket == null || _bIsConnected == false )
        {    
            if (_debug)
            {
                Log.d( LOG_TAG, "sendMessage (" + message + ") WebSocket is not connected." );
            }
        }
        else
        {
        	_webSocket.send( message );
        }
    }
}

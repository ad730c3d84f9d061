package com.torrolio.blobcast;

import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.StringCallback;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for one BlobCast room: looks up the server over HTTP, opens a socket.io connection, then
 * sends CreateRoom or JoinRoom depending on whether a room id was given. Server replies arrive as
 * "msg" events and are routed to the delegate by on().
 */
public class BlobCastClient {

	private static final String LOG_TAG = "BlobCastClient";
	static final Logger logger = Logger.getLogger(LOG_TAG);
	
	private final String DEFAULT_PORT_NUMBER = ":38202"; // leave this as ":38202" not "38202"
	private final String DEFAULT_PORT_NUMBER_SSL = ":38203"; // leave this as ":38203" not "38203"
	private final String DEFAULT_PROTOCOL = "http://";
	private final String DEFAULT_PROTOCOL_SSL = "https://";
	
	private boolean _bIsConnected = false;
	private IBlobCastClientDelegate _delegate;
	private String _appId;
	private JSONObject _createOptions;
	private String _roomId;
	private String _name;
	private String _currentRoomId;
	private String _userId;
	private String _url;
	private String _urlBlobCast;
	private String _lastError;
	private SocketIOClient _socket;
	private boolean _bDebug = false;
	
	/**
	 * Creates a new {@link BlobCastClient} instance.
	 * 
	 * @param delegate The {@link IBlobCastClientDelegate} implementation.
	 * @param url The base URL used to look up the BlobCast server.
	 * @param appId The application id for this game.
	 * @param userId A unique UserId associated with this user.
	 * @param debug Whether or not verbose logging is enabled.
	 */
	public BlobCastClient(IBlobCastClientDelegate delegate, String url, String appId, String userId, boolean debug) {
		_delegate = delegate;
		_userId = userId;
		_bDebug = debug;
		_appId = appId;
		_url = url;
	}
	
	private void broadcastErrorToDelegate(boolean bCreatingRoom) {
		if (_delegate != null) {
			if (bCreatingRoom) {
				_delegate.clientFailedToCreateRoom();
			}
			else {
				_delegate.clientFailedToJoinRoom();
			}					
		}
	}
	
	private void connectToService() {
		if (_bDebug) {
			logger.log(Level.INFO, "connectToService ()");
		}
		
		// Only opens a new socket when there is none, or when both the socket and the connected
		// flag say it is down; otherwise the existing connection is reused for CreateRoom or
		// JoinRoom.
		if (_socket == null || ((!_socket.isConnected() && _bIsConnected == false))) {	

			String connectionName = _urlBlobCast; 
			connectionName += _urlBlobCast.startsWith(DEFAULT_PROTOCOL_SSL) ? DEFAULT_PORT_NUMBER_SSL : DEFAULT_PORT_NUMBER;
			
			if (_bDebug) {
				logger.log(Level.INFO, "connectToService ()" + "\"" + connectionName + "\"");
			}
			SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), connectionName, new ConnectCallback() {
	
				@Override
				public void onConnectCompleted(Exception ex, SocketIOClient client) {
					
					// A failed connect fails the create or join that asked for it.
					if (ex != null) {
						if (_bDebug) {
							logger.log(Level.SEVERE, "connection to service failed");
						}
						ex.printStackTrace();
						broadcastErrorToDelegate(_roomId == null);
					}
					else {
						if (_bDebug) {
							logger.log(Level.INFO, "connected to service ()");
						}
						// All callbacks are registered on the new client before
						// onBlobCastConnect() sends the first packet, so the reply to CreateRoom
						// or JoinRoom has a "msg" handler to land in.
						_socket = client;
						_socket.setErrorCallback(new ErrorCallback() {
							
							@Override
							public void onError(String error){
								if (_bDebug) {
									logger.log(Level.INFO, "***** onError (\"" + error + "\")");
								}
								onBlobCastError(error);
							}
							
						});
						
						_socket.setDisconnectCallback(new DisconnectCallback() {
							
							@Override
							public void onDisconnect(Exception e) {
								if (_bDebug) {
									logger.log(Level.INFO, "***** onDisconnect () called from " + Log.getStackTraceString(new Exception()));
								}
								if (e != null) {
									logger.log(Level.SEVERE, "***** Exception:  " + e.getMessage());
								}
								if (e != null) {
									e.printStackTrace();
								}
								onBlobCastDisconnect(e);							
							}
						});
						
						_socket.setStringCallback(new StringCallback() {
							@Override
							public void onString(String msg, Acknowledge acknowledge) {
								if (_bDebug) {
									logger.log(Level.INFO, "***** onString (\"" + msg + "\")");
								}
							}						
						});

						// Only the "msg" event is routed to on(); string and JSON frames are only
						// logged.
						_socket.on("msg", new EventCallback() {
							
							@Override
							public void onEvent(JSONArray argument, Acknowledge acknowledge) {
								if (_bDebug) {
									logger.log(Level.INFO, "***** onEvent (\"msg\", \"" + argument.toString() + "\")");
								}
								on("msg", argument, acknowledge);
								
							}
						});
						
						_socket.setJSONCallback(new JSONCallback() {
							@Override
							public void onJSON(JSONObject json, Acknowledge acknowledge) {
								if (_bDebug) {
									logger.log(Level.INFO, "***** onJSON (\"" + json.toString() + "\")");
								}							
							}
						});
						
						_socket.setExceptionCallback(new ExceptionCallback(){
							
							@Override
							public void onException(Exception e) {
								if (_bDebug) {
									logger.log(Level.INFO, "***** onException (\"" + e.getMessage() + "\")");
								}
								if (_bDebug) {
									e.printStackTrace();
								}						
							}

						});

						// The socket's own reconnect notice only logs; onBlobCastReconnect() is
						// not called from here.
						_socket.setReconnectCallback(new ReconnectCallback(){

							@Override
							public void onReconnect() {
								if (_bDebug) {
									logger.log(Level.INFO, "***** onReconnect () ignored");
								}							
							}
							
						});

						onBlobCastConnect();
					}
					
				}
				
			});
		}
		else {
			onBlobCastConnect();
		}
	}
		
	/**
	 * Adds type, userId and action to the given object in place and returns it; a null packet
	 * becomes a new object carrying only those three fields.
	 */
	private JSONObject createActionPacket(String action, JSONObject packet) {
		if (packet == null) {
			packet = new JSONObject();
		}
		try {
			packet.put("type", "Action");
			packet.put("userId", _userId);
			packet.put("action", action);
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BlobCastClient createActionPacket: " + e.getMessage());
		}
		return packet;
	}
	
	private void getServerAndConnect(final boolean bForCreating) {
		String location = _url + (_roomId != null ? "/" + _roomId : "") + "?appid=" + _appId;
		if (_bDebug) {
			logger.log(Level.INFO, "getServerLocation (" + location + ")");
		}
		AsyncHttpGet request = new AsyncHttpGet(location);

		AsyncHttpClient.JSONObjectCallback UrlGetCallbackServer = new AsyncHttpClient.JSONObjectCallback() {

			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
				if (e != null) {
					if (_bDebug) {
						logger.log(Level.SEVERE, "UrlGetCallbackServer failed");
					}
					e.printStackTrace();
					broadcastErrorToDelegate(bForCreating);						
				}
				else {
					if (_bDebug) {
						logger.log(Level.INFO, "UrlGetCallbackServer (\"" + result.toString() + "\")");
					}					
					try {
						///////////////////////////////////////////////////////////////////////////////
						// expected data packet back is a JSONObject like ...						
						// { "error": $error }
						// { "server": $server } - where the server is
						///////////////////////////////////////////////////////////////////////////////
						if (!result.isNull("error")) {
							// An error reply also drops a server kept from an earlier lookup.
							_lastError = result.getString("error");
							_urlBlobCast = null;
						}
						else {
							_urlBlobCast = result.getString("server");
						}					
					} catch (JSONException err) {
						logger.log(Level.SEVERE, "BlobCastClient AsyncHttpGet: " + err.getMessage());
					}
					
					// Null here means this reply gave no server.
					if (_urlBlobCast != null) {
						// the server may come back without a protocol,
						// so we have to append either http:// or https:// to it
						if (!_urlBlobCast.startsWith("http")) {
							// A bare host takes its scheme from the lookup URL, so an https lookup
							// leads to the SSL port in connectToService().
							String protocol = (_url.startsWith(DEFAULT_PROTOCOL_SSL) ? DEFAULT_PROTOCOL_SSL : DEFAULT_PROTOCOL);
							_urlBlobCast = protocol + _urlBlobCast;
						}
						connectToService();
					}
					else {
						broadcastErrorToDelegate(bForCreating);						
					}
				}				
			}
			
		};
		AsyncHttpClient.getDefaultInstance().executeJSONObject(request, UrlGetCallbackServer);		
	}
	
	/**
	 * Packets are dropped silently when the socket is not connected. Each packet is sent wrapped
	 * in a one-element array, the same shape on() reads back with getJSONObject(0).
	 */
	private void sendMessage(JSONObject packet) {
		if (_socket.isConnected()) {
			if (_bDebug) {
				logger.log(Level.INFO, "sendMessage (" + packet.toString() + ")");					
			}
			JSONArray arr = new JSONArray();
			arr.put(packet);
			_socket.emit("msg", arr);				
		}
	}
	
	/**
	 * Requests BlobCast to create a new room.
	 * 
	 * @param createOptions The options sent along with the create request.
	 */
	public void createRoom(JSONObject createOptions) {	
		// A room id is only set after a successful CreateRoom or JoinRoom result, so this refuses
		// a second room until disconnect or RoomDestroyed clears it.
		if (_currentRoomId != null) {
			// can't create a room if I'm already in one ...
			if (_delegate != null) {
				_delegate.clientFailedToCreateRoom();
			}					
		}
		else {
			// A null _roomId is what makes onBlobCastConnect() send CreateRoom instead of
			// JoinRoom.
			_roomId = null;
			_createOptions = createOptions;
			getServerAndConnect(true);
		}
	}

	public void destroy() {
		// The delegate is cleared first, so no callbacks reach it during or after the disconnect.
		_delegate = null;
		disconnectFromService();
	}
	
	/**
	 * Disconnects from the service and resets all members of this class.
	 * This can be called any time you want to request disconnection.
	 */
	public void disconnectFromService() {
		if (_socket != null) {
			if (_bDebug) {
				logger.log(Level.INFO, "disconnectFromService ()");
			}
			_socket.disconnect();
		}

		// State is reset even when the socket was already disconnected, so a later create or join
		// starts a fresh lookup and connection.
		_bIsConnected = false;
		_currentRoomId = null;
		_roomId = null;
		_socket = null;
    }
	
	/**
	 * Requests BlobCast to query the current status of a session.
	 * The result is returned via a clientGotGetSessionStatusResult() call to your <code>IBlobCastClientDelegate</code>.
	 * 
	 * @param module The module associated with the session you want to query.
	 * @param name The name of the session you want to query.
	 */
	public void getSessionStatus(String module, String name) {
		if (_currentRoomId != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("roomId", _currentRoomId);
				params.put("module", module);
				params.put("name", name);
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient getSessionStatus: " + e.getMessage());
			}
			sendMessage(createActionPacket("GetSessionStatus", params));	
		}
	}

	/**
	 * Requests BlobCast to join a room.
	 * 
	 * @param roomId The ID of the room you want to join.
	 * @param name The name of the customer you want to show up in the room customer collection.
	 */
	public void joinRoom(String roomId, String name) {
		// Unlike createRoom, this calls the delegate without a null check.
		if (_currentRoomId != null) {
			// can't join a room if I'm already in one ...
			_delegate.clientFailedToJoinRoom();
		}
		else {
			_roomId = roomId;
			_name = name;
			getServerAndConnect(false);
		}
	}
	
	/**
	 * Requests BlobCast to lock the current room.
	 */
	public void lockRoom() {
		if (_currentRoomId != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("roomId", _currentRoomId);
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient lockRoom: " + e.getMessage());
			}
			sendMessage(createActionPacket("LockRoom", params));	
		}
	}
	
	/**
     * BlobCast EventCallback
     * 
     * @param event msg
     * @param json "[{type:"Result", action:"CreateRoom", success:"bool", roomId:""}]"
     * @param acknowledge The socket acknowledgement, unused.
     */
	public void on(String event, JSONArray json, Acknowledge acknowledge) {
		// Only the first element of the array is read; anything after it is ignored.
		JSONObject params;
		try {
			params = json.getJSONObject(0);
				
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "on " + event + " ERROR converting " + json.toString() + " to JSONObject");
			return;
		}
		if (_bDebug) {
			logger.log(Level.INFO, "on (" + event + ", " + params.toString() + ")");
		}
		// Any missing required field throws, logs, and drops the whole message; the delegate is
		// not told.
		try {
			String type = params.getString("type");
			if ("Result".equals(type)) {
				String action = params.getString("action");
				if ("CreateRoom".equals(action)) {
					if (params.getBoolean("success")) {
						_currentRoomId = params.getString("roomId");
						_delegate.clientCreatedRoom(_currentRoomId);
					}
					else {
						_delegate.clientFailedToCreateRoom();
					}
				}
				else if ("JoinRoom".equals(action)) {
					if (params.getBoolean("success")) {
						_currentRoomId = params.getString("roomId");
						_delegate.clientJoinedRoom(_currentRoomId);
					}
					else {
						_delegate.clientFailedToJoinRoom();
					}
				}
				else if ("LockRoom".equals(action)) {
					if (params.getBoolean("success")) {
						_delegate.clientLockedRoom();
					}
					else {
						_delegate.clientFailedToLockRoom();
					}
				}
				else if ("StartSession".equals(action)) {
					String response = null;
					if (params.has("response")) {
						// The response is passed on as text, so an object reply arrives as its
						// JSON string.
						response = params.get("response").toString();
					}
					_delegate.clientGotStartSessionResult(params.getBoolean("success"), params.getString("module"), params.getString("name"), response);
				}
				else if ("StopSession".equals(action)) {
					String response = null;
					if (params.has("response")) {
						response = params.get("response").toString();
					}
					_delegate.clientGotStopSessionResult(params.getBoolean("success"), params.getString("module"), params.getString("name"), response);					
				}
				else if ("GetSessionStatus".equals(action)) {
					String response = null;
					if (params.has("response")) {
						response = params.get("response").toString();
					}
					_delegate.clientGotGetSessionStatusResult(params.getBoolean("success"), params.getString("module"), params.getString("name"), response);
				}
				else if ("SendSessionMessage".equals(action)) {
					_delegate.clientGotSendSessionMessageResult(params.getBoolean("success"), params.getString("module"), params.getString("name"));
				}
			}
			else if ("Event".equals(type)) {
				// these are all scoped to the event and then the room ...
				String eventName = params.getString("event");
				String roomId = params.getString("roomId"); 
				// Events for a room other than the current one are ignored, and so is any Event
				// while no room is set.
				if (roomId.equals(_currentRoomId)) {
					if ("CustomerJoinedRoom".equals(eventName)) {
						String options = params.has("options") ? params.getString("options") : null;
						_delegate.clientCustomerJoinedRoom(params.getString("customerUserId"), params.getString("customerName"), options);
					}
					else if ("CustomerRejoinedRoom".equals(eventName)) {
						String options = params.has("options") ? params.getString("options") : null;
						_delegate.clientCustomerRejoinedRoom(params.getString("customerUserId"), params.getString("customerName"), options);
					}
					else if ("CustomerLeftRoom".equals(eventName)) {
						_delegate.clientCustomerLeftRoom(params.getString("customerUserId"));
					}
					else if ("CustomerMessage".equals(eventName)) {
						_delegate.clientCustomer(params.getString("userId"), params.getJSONObject("message"));
					}
	
					// This chain starts a second if, separate from the customer events above; a
					// given event name matches at most one branch in either chain.
					if ("RoomBlobChanged".equals(eventName)) {
						_delegate.clientOwnerChangedRoomBlob(params.getJSONObject("blob"));
					}
					else if ("CustomerBlobChanged".equals(eventName)) {
						_delegate.clientOwnerChangedUserBlob(params.getJSONObject("blob"));
					}
					else if ("RoomDestroyed".equals(eventName)) {
						_delegate.clientRoomWasDestroyed();
						// Cleared after the callback, so during clientRoomWasDestroyed() the room
						// id is still set.
						_currentRoomId = null;
					}
				}
			}
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BlobCastClient on: " + e.getMessage());
			logger.log(Level.SEVERE, "BlobCastClient in on (" + event + ", " + params.toString() + ")");
		}
	}

	/**
     * SocketIOClient Callback 
     **/
	public void onBlobCastConnect() {
		if (_bDebug) {
			logger.log(Level.INFO, "onConnect ()");
		}
		_bIsConnected = true;
		if (_roomId == null) {
			// create a room ...
			JSONObject params = new JSONObject();
			try {
				params.put("appId", _appId);
				params.put("options", _createOptions);				
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient onBlobCastConnect: " + e.getMessage());
			}
			sendMessage(createActionPacket("CreateRoom", params));	
		}
		else {
			// join an existing room ...
			JSONObject params = new JSONObject();
			try {
				params.put("appId", _appId);
				params.put("roomId", _roomId);				
				params.put("name", _name);				
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient onBlobCastConnect: " + e.getMessage());
			}
			sendMessage(createActionPacket("JoinRoom", params));	
		}
	}
	
	/**
	 * SocketIOClient disconnect callback.
	 * Tells the delegate "ROOM_DESTROYED" if a room was active, otherwise an empty string.
	 * 
	 * @param error The exception reported with the disconnect, or null.
	 */
	public void onBlobCastDisconnect(Exception error) {
		if (_bDebug) {
			logger.log(Level.INFO, "onDisconnect ()");
		}
		_bIsConnected = false;	
		if (_delegate != null) {
			_delegate.clientDisconnectedFromService(_currentRoomId != null ? "ROOM_DESTROYED" : "");
		}
	}
	
	public void onBlobCastError(String error) {
		// Null becomes "" so both the log line and the delegate get a string.
		if (error == null) {
			error = "";
		}
		logger.log(Level.SEVERE, "BlobCastClient onError (" + error + ")");
		if (_delegate != null) {
			_delegate.onError(error);
		}
	}
	
	public void onBlobCastReconnect() {
		if (_bDebug) {
			logger.log(Level.INFO, "onReconnect ()");
		}
		_bIsConnected = true;
		if (_delegate != null) {
			_delegate.clientReconnectedToService();
		}
	}
	
	/**
	 * Requests the socket to reconnect, if this client is currently connected.
	 */
	public void reconnectToService() {
		if (_bIsConnected) {
			if (_bDebug) {
				logger.log(Level.INFO, "reconnectToService ()");
			}
			_socket.reconnect();	
		}
	}
	
	/**
	 * Requests BlobCast to send a message to the room owner.
	 * 
	 * @param message The custom message object to deliver.
	 */
	public void sendMessageToRoomOwner(JSONObject message) {
		if (_currentRoomId != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("roomId", _currentRoomId);
				params.put("userId", _userId);
				params.put("message", message);
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient SendMessageToRoomOwner: " + e.getMessage());
			}
			sendMessage(createActionPacket("SendMessageToRoomOwner", params));	
		}
	}

	/**
	 * Requests BlobCast to send a message to a session identified by its module and name.
	 * 
	 * @param module The name of the module to which you are sending a message.
	 * @param name The name of the session to which you are sending a message.
	 * @param value The custom message object.
	 */
	public void sendSessionMessage(String module, String name, JSONObject value) {
		if (_currentRoomId != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("roomId", _currentRoomId);
				params.put("module", module);
				params.put("name", name);
				params.put("value", value);
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient sendSessionMessage: " + e.getMessage());
			}
			sendMessage(createActionPacket("SendSessionMessage", params));	
		}
	}

	/**
	 * Requests BlobCast to set the blob associated with user.
	 * 
	 * @param userId The unique identifier of the customer whose blob you are changing.
	 * @param blob The new blob you want to set.
	 */
	public void setCustomer(String userId, JSONObject blob) {
		if (_currentRoomId != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("roomId", _currentRoomId);
				params.put("customerUserId", userId);
				params.put("blob", blob);
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient setCustomer: " + e.getMessage());
			}
			sendMessage(createActionPacket("SetCustomerBlob", params));	
		}
	}
		
	/**
	 * Requests BlobCast to set the blob associated with room.
	 * 
	 * @param blob The new blob you want to set.
	 */
	public void setRoomBlob(JSONObject blob) {
		if (_currentRoomId != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("roomId", _currentRoomId);
				params.put("blob", blob);
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient setRoomBlob: " + e.getMessage());
			}
			sendMessage(createActionPacket("SetRoomBlob", params));	
		}
	}

	/**
	 * Requests BlobCast to start a session based on a module.
	 * The result is returned via a clientGotStartSessionResult() call to your <code>IBlobCastClientDelegate</code>.
	 * 
	 * @param module The module to use when starting the session.
	 * @param name The name to associate with this session when starting.
	 * @param options The options associated with starting this session.
	 */
	public void startSession(String module, String name, JSONObject options) {
		if (_currentRoomId != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("roomId", _currentRoomId);
				params.put("module", module);
				params.put("name", name);
				params.put("options", options);
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient startSession: " + e.getMessage());
			}
			sendMessage(createActionPacket("StartSession", params));	
		}
	}
	
	/**
	 * Requests BlobCast to stop a running session based on a given module and name.
	 * The result is returned via a clientGotStopSessionResult() call to your <code>IBlobCastClientDelegate</code>.
	 * 
	 * @param module The module associated with the session you want to stop.
	 * @param name The name of the session you want to stop.
	 */
	public void stopSession(String module, String name) {
		if (_currentRoomId != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("roomId", _currentRoomId);
				params.put("module", module);
				params.put("name", name);
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "BlobCastClient stopSession: " + e.getMessage());
			}
			sendMessage(createActionPacket("StopSession", params));	
		}
	}	
}

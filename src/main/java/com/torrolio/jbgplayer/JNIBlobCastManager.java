/*
 * Connects a BlobCastClient room connection to native code. createRoom or joinRoom builds a fresh
 * client with this object as its delegate, and each client callback is logged when debugging and
 * passed to a matching static native method. One shared instance is kept, and the connection flags
 * are static, so the constructor and every instance read and reset the same state. _bCreatingRoom
 * marks a pending create or join, and _bJoiningRoom tells the two apart. _wasConnected is set only
 * by a successful create or join and gates disconnectFromService. A drop reported through onError
 * or the client becomes a failure callback while an operation is pending; otherwise it becomes a
 * local teardown followed by a native disconnect notice.
 */
package com.torrolio.jbgplayer;

import android.util.Log;

import com.torrolio.blobcast.BlobCastClient;
import com.torrolio.blobcast.IBlobCastClientDelegate;
import com.torrolio.framework.UDIDManager;

import org.json.JSONObject;

public class JNIBlobCastManager implements IBlobCastClientDelegate
{
    
    private static final String LOG_TAG = "JNIBlobCastManager";
    
    /**
     * Shared instance, created lazily by getInstance and kept by later init calls.
     */
    private static JNIBlobCastManager _instance = null;
    /**
     * _bDisconnecting is true only while disconnectFromService shuts the client down, so the
     * disconnect callback that the client runs at once is not passed on to native code.
     */
    private static boolean _bDisconnecting = false;
    /**
     * True while no client is live. Create and join set it false as they build a client, and
     * disconnectFromService or destroy set it true again.
     */
    private static boolean _bDisconnected = true;
    /**
     * Records whether the current client finished a create or join; connectionResult(false) also
     * drops the client.
     */
    private static boolean _wasConnected = false;
    /**
     * Gates debug logging and is handed to each new client.
     */
    private static boolean _debug = false;
    
    /**
     * The live client. It is null before the first create or join and after any teardown, which
     * turns the forwarding methods into no-ops.
     */
    private BlobCastClient _client = null;
    /**
     * Set to this when a client is built and passed to it as its delegate; cleared together with
     * the client.
     */
    private IBlobCastClientDelegate _passThroughDelegate = null;
    
    /**
     * Set by init when an instance already exists, so that the next DestroyRoom also disconnects
     * the client.
     */
    private static boolean _bMustDestroyRoom = false;
    
    /**
     * True while a create or a join is pending. createRoom returns early while it is set, and a
     * disconnect during this time is reported as a create or join failure.
     */
    private static boolean _bCreatingRoom = false;
    /**
     * Set only by joinRoom; it selects which failure clientDisconnectedFromService reports.
     */
    private static boolean _bJoiningRoom = false;
    
    /**
     * Implemented in native code. Each delegate callback below forwards to one of these, passing
     * JSON blobs as strings.
     */
    private static native void NativeOnClientFailedToLockedRoom();
    private static native void NativeOnClientGotGetSessionStatusResult(boolean bResult, String module, String sid, String data);
    private static native void NativeOnClientGotSendSessionMessageResult(boolean bResult, String module, String name);
    private static native void NativeOnClientGotStartSessionResult(boolean bResult, String module, String name, String response);
    private static native void NativeOnClientGotStopSessionResult(boolean bResult, String module, String name, String response);
    private static native void NativeOnClientLockedRoom();
    private static native void NativeOnCustomerJoinedRoom(String id, String name, String options);
    private static native void NativeOnCustomerLeftRoom(String id);
    private static native void NativeOnCustomerRejoinedRoom(String id, String name, String options);
    private static native void NativeOnCustomerSentMessage(String id, String Message);
    private static native void NativeOnDisconnectedFromService(String error);
    private static native void NativeOnFailedToCreateRoom();
    private static native void NativeOnFailedToJoinRoom();
    private static native void NativeOnJoinedRoom(String room);
    private static native void NativeOnOwnerChangedRoomBlob(String newblob);
    private static native void NativeOnOwnerChangedUserBlob(String newblob);
    private static native void NativeOnRoomCreated(String room);
    private static native void NativeOnRoomDestroyed();
    
    /**
     * Creates the shared instance on first use. The constructor runs only then, so its flag reset
     * happens once per instance created here.
     */
    public static JNIBlobCastManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new JNIBlobCastManager();
        }
        
        return _instance;
    }
    
    /**
     * Disconnects only after init has flagged an existing instance, and disconnectFromService
     * still has no effect unless a connected client exists. The pending flags are cleared in every
     * case.
     */
    public void DestroyRoom()
    {
        if (_bMustDestroyRoom)
        {
            _instance.disconnectFromService();
            // Cleared so a second DestroyRoom does not try to disconnect again.
            _bMustDestroyRoom = false;
        }
        
        //reset the create/join flags
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    private static String _appId;
    private static String _url;
    
    /**
     * Updates the debug flag for clients built afterwards and makes sure the shared instance
     * exists; a second call reuses that instance rather than replacing it.
     */
    public static void init(boolean debugMode)
    {
        _debug = debugMode;
        if(_instance != null)
        {
            // an existing instance may still hold a room
            _bMustDestroyRoom = true;
        }
        
        getInstance();
        
    }
    
    /**
     * Puts the shared static flags into the idle state: not connected and nothing pending.
     */
    public JNIBlobCastManager()
    {
        _bDisconnecting = false;
        _bDisconnected = true;
        _wasConnected = false;
        _bMustDestroyRoom = false;
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    // #pragma mark - connection functions
    public void connectionResult(boolean success)
    {
        // Success only records the flag. Failure also drops the client and delegate references and
        // clears the pending flags, without calling into the client.
        _wasConnected = success;
        
        if(!_wasConnected)
        {
            _passThroughDelegate = null;
            _client = null;
            _bCreatingRoom = false;
            _bJoiningRoom =  false;
        }
    }
    
    /**
     * Tears down any client whatever its connection state, unlike disconnectFromService. It leaves
     * _bDisconnected true, so a later disconnectFromService returns false. _bJoiningRoom and
     * _wasConnected keep their values.
     */
    public void destroy()
    {
        if (_debug) Log.d(LOG_TAG, "destroy ()");
        
        if (_client != null)
        {
            _bDisconnecting = false;
            _bDisconnected = true;
            _passThroughDelegate = null;
            _bCreatingRoom = false;
            _client.destroy();
            _client = null;
        }
    }
    
    /**
     * Returns true only if a live, connected, not-already-disconnected client was shut down.
     * _bDisconnecting is set around the call so a re-entrant disconnect callback falls through as
     * a no-op.
     */
    public boolean disconnectFromService()
    {
        if (_debug) Log.d(LOG_TAG, "disconnectFromService ()");
        
        // _wasConnected is set true by a successful create or join.
        if (_client != null && !_bDisconnecting && !_bDisconnected && _wasConnected)
        {
            // _bDisconnected is set before the client call, so any nested disconnectFromService
            // fails the guard above.
            _bDisconnected = true;
            _bDisconnecting = true;
            _client.disconnectFromService();
            _bDisconnecting = false;
            
            // The forwarding methods become no-ops until the next create or join. _wasConnected
            // keeps its value.
            _passThroughDelegate = null;
            _client = null;
            
            _bCreatingRoom = false;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Asks the current client to reconnect and does nothing without one.
     * clientReconnectedToService only logs, so native code gets no reply.
     */
    public void reConnectToService()
    {
        if (_debug) Log.d(LOG_TAG, "reConnectToService ()");
        
        if (_client != null)
        {
            _client.reconnectToService();
        }
    }
    
    /**
     * Logs every error. Timeout errors, the literal "1+0" and handshake errors are handled as a
     * lost connection. clientDisconnectedFromService either reports a pending create or join as
     * failed or tears down and notifies native code, and then connectionResult(false) drops the
     * client. Example: a handshake error right after joinRoom finds both pending flags true, so
     * native code receives NativeOnFailedToJoinRoom. Any other error is only logged.
     */
    @Override
    public void onError(String error)
    {
        Log.e(LOG_TAG, error);
        if (error.startsWith("Timeout Error.") || "1+0".equals(error))
        {
            clientDisconnectedFromService("");
            connectionResult(false);
        }
        else if (error.startsWith("Error while handshaking"))
        {
            clientDisconnectedFromService("");
            connectionResult(false);
        }
    }
    
    /**
     * Replaces any existing client with a new one and asks it to join the room. Both pending flags
     * are set, so a disconnect before clientJoinedRoom is reported as a join failure. Unlike
     * createRoom, an operation that is already pending does not block this call.
     */
    public void joinRoom(String hub, String appId, String room, String userToken)
    {
        if (_debug) Log.d(LOG_TAG, "joinRoom (" + hub + ", " + appId + ", " + room + ", " + userToken + ")");
        
        if (_client != null)
        {
            // This has no effect unless the old client had connected; the reference is overwritten
            // below either way.
            disconnectFromService();
        }
        
        _passThroughDelegate = this;
        _bCreatingRoom = true;
        _bJoiningRoom = true;
        // Cleared so that the new client's disconnect callbacks reach native code and
        // disconnectFromService can later shut it down.
        _bDisconnecting = false;
        _bDisconnected = false;
        
        String url;
        // A non-empty hub is used here as the whole URL, whereas createRoom wraps it. A null or
        // empty hub falls back to _url, just as appId falls back to _appId.
        if (hub != null && !"".equals(hub))
        {
            url = hub;
        }
        else
        {
            url = _url;
        }
        String lappId;
        if (appId != null && !"".equals(appId))
        {
            lappId = appId;
        }
        else
        {
            lappId = _appId;
        }
        
        // Every client gets the device identifier from UDIDManager and the debug flag.
        _client = new BlobCastClient(_passThroughDelegate, url, lappId, UDIDManager.instance.getUDID(), _debug);
        _client.joinRoom(room, userToken);
    }
    
    /**
     * Returns at once while any create or join is pending, so repeated calls cannot build several
     * clients.
     */
    public void createRoom(String hub, String appId, JSONObject roomBlob)
    {
        if (_debug) Log.d(LOG_TAG, "createRoom (" + hub + ", " + appId + ")");
        
        if (_bCreatingRoom)
        {
            return;
        }
        
        if (_client != null)
        {
            disconnectFromService();
        }
        
        _passThroughDelegate = this;
        _bCreatingRoom = true;
        _bJoiningRoom = false;
        _bDisconnecting = false;
        _bDisconnected = false;
        
        String url;
        if (hub != null && !"".equals(hub))
        {
            url = "http://" + hub + "/room";
        }
        else
        {
            url = _url;
        }
        String lappId;
        if (appId != null && !"".equals(appId))
        {
            lappId = appId;
        }
        else
        {
            lappId = _appId;
        }
        
        _client = new BlobCastClient(_passThroughDelegate, url, lappId, UDIDManager.instance.getUDID(), _debug);
        _client.createRoom(roomBlob);
        
    }
    
    /**
     * This and the forwarding methods below pass straight to the current client and do nothing
     * when no client exists.
     */
    public void setCustomer(String userId, JSONObject customerBlob)
    {
        if (_client != null)
        {
            _client.setCustomer(userId, customerBlob);
        }
        
    }
    
    public void startSession(String module, String sid, JSONObject options)
    {
        if (_client != null)
        {
            _client.startSession(module, sid, options);
        }
        
    }
    
    public void stopSession(String module, String sid)
    {
        if (_client != null)
        {
            _client.stopSession(module, sid);
        }
        
    }
    
    public void setRoomBlob(JSONObject roomState)
    {
        if (_client != null)
        {
            _client.setRoomBlob(roomState);
        }
        
    }
    
    public void getSessionStatus(String module, String sid)
    {
        if (_client != null)
        {
            _client.getSessionStatus(module, sid);
        }
        
    }
    
    public void sendMessageToRoomOwner(JSONObject msg)
    {
        if (_client != null)
        {
            _client.sendMessageToRoomOwner(msg);
        }
        
    }
    
    public void sendSessionMessage(String module, String messageType, JSONObject msg)
    {
        if (_client != null)
        {
            _client.sendSessionMessage(module, messageType, msg);
        }
        
    }
    
    public void lockRoom()
    {
        if (_client != null)
        {
            _client.lockRoom();
        }
    }
    
    // #pragma mark - Client Response Delegation
    
    @Override
    public void clientCreatedRoom(String room)
    {
        if (_debug) Log.d(LOG_TAG, "clientCreatedRoom (" + room + ")");
        
        // connectionResult(true) runs before native code is notified, so disconnectFromService can
        // shut this client down from then on. The pending flags are cleared only after the native
        // call returns.
        connectionResult(true);
        NativeOnRoomCreated(room);
        
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    @Override
    public void clientCustomer(String userId, JSONObject blob)
    {
        if (_debug) Log.d(LOG_TAG, "clientCustomer (" + userId + ", " + blob.toString() + ")");
        
        // The customer blob is handed over as JSON text through the customer-message callback.
        NativeOnCustomerSentMessage(userId, blob.toString());
    }
    
    @Override
    public void clientCustomerJoinedRoom(String userId, String userToken, String blob)
    {
        if (_debug) Log.d(LOG_TAG, "clientCustomerJoinedRoom (\"" + userId + "\", \"" + userToken + "\", \"" + blob + "\")");
        
        // userToken becomes the native name argument and blob becomes options. Customer events
        // also clear the pending flags.
        NativeOnCustomerJoinedRoom(userId, userToken, blob);
        
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    @Override
    public void clientCustomerLeftRoom(String userId)
    {
        if (_debug) Log.d(LOG_TAG, "clientCustomerLeftRoom (" + userId + ")");
        
        NativeOnCustomerLeftRoom(userId);
        
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    @Override
    public void clientCustomerRejoinedRoom(String userId, String userToken, String blob)
    {
        if (_debug) Log.d(LOG_TAG, "clientCustomerRejoinedRoom (\"" + userId + "\", \"" + userToken + "\", \"" + blob + "\")");
        
        NativeOnCustomerRejoinedRoom(userId, userToken, blob);
        
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    @Override
    public void clientDisconnectedFromService(String error)
    {
        if (_debug) Log.d(LOG_TAG, "clientDisconnectedFromService (\"" + error + "\")");
        
        // A drop while a create or join is pending is reported as that operation failing, not as a
        // disconnect.
        if (_bCreatingRoom)
        {
            if (_bJoiningRoom)
            {
                clientFailedToJoinRoom();
            }
            else
            {
                clientFailedToCreateRoom();
            }
        }
        else if (!_bDisconnecting)
        {
            // Reached only when the drop did not come from inside disconnectFromService. The local
            // teardown runs before native code is told, so the native handler finds no client
            // left.
            if (_debug) Log.d(LOG_TAG, "sending disconnect to flash now.");
            disconnectFromService();
            // Sent even when disconnectFromService returned false because the client never
            // connected.
            NativeOnDisconnectedFromService(error);
        }
    }
    
    @Override
    public void clientFailedToCreateRoom()
    {
        if (_debug) Log.d(LOG_TAG, "clientFailedToCreateRoom ()");
        
        // Also reached from clientDisconnectedFromService for a pending create. The client
        // reference stays until connectionResult(false) or the next create or join replaces it.
        NativeOnFailedToCreateRoom();
        
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    @Override
    public void clientFailedToJoinRoom()
    {
        if (_debug) Log.d(LOG_TAG, "clientFailedToJoinRoom ()");
        
        NativeOnFailedToJoinRoom();
        
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    @Override
    public void clientFailedToLockRoom()
    {
        if (_debug) Log.d(LOG_TAG, "clientFailedToLockRoom ()");
        
        NativeOnClientFailedToLockedRoom();
    }
    
    @Override
    public void clientGotGetSessionStatusResult(boolean bResult, String module, String sid, String data)
    {
        if (_debug) Log.d(LOG_TAG, "clientGotGetSessionStatusResult (" + String.valueOf(bResult) + ", " + module + ", " + sid + ", " + data + ")");
        
        NativeOnClientGotGetSessionStatusResult(bResult, module, sid, data);
    }
    
    @Override
    public void clientGotSendSessionMessageResult(boolean bResult, String module, String name)
    {
        if (_debug) Log.d(LOG_TAG, "clientGotSendSessionMessageResult (" + String.valueOf(bResult) + ", " + module + ", " + name + ")");
        
        NativeOnClientGotSendSessionMessageResult(bResult, module, name);
    }
    
    @Override
    public void clientGotStartSessionResult(boolean bResult, String module, String sid, String data)
    {
        if (_debug) Log.d(LOG_TAG, "clientGotStartSessionResult (" + String.valueOf(bResult) + ", " + module + ", " + sid + ", " + data + ")");
        
        // sid and data become the native name and response arguments.
        NativeOnClientGotStartSessionResult(bResult, module, sid, data);
    }
    
    @Override
    public void clientGotStopSessionResult(boolean bResult, String module, String sid, String data)
    {
        if (_debug) Log.d(LOG_TAG, "clientGotStopSessionResult (" + String.valueOf(bResult) + ", " + module + ", " + sid + ", " + data + ")");
        
        NativeOnClientGotStopSessionResult(bResult, module, sid, data);
    }
    
    @Override
    public void clientJoinedRoom(String room)
    {
        if (_debug) Log.d(LOG_TAG, "clientJoinedRoom (" + room + "))");
        
        // As with room creation, the connection is marked before native code hears of it.
        connectionResult(true);
        NativeOnJoinedRoom(room);
        
        _bCreatingRoom = false;
        _bJoiningRoom = false;
    }
    
    @Override
    public void clientLockedRoom()
    {
        if (_debug) Log.d(LOG_TAG, "clientLockedRoom ()");
        
        NativeOnClientLockedRoom();
    }
    
    @Override
    public void clientOwnerChangedRoomBlob(JSONObject RoomBlob)
    {
        if (_debug) Log.d(LOG_TAG, "clientOwnerChangedRoomBlob (" + RoomBlob.toString() + ")");
        
        NativeOnOwnerChangedRoomBlob(RoomBlob.toString());
    }
    
    @Override
    public void clientOwnerChangedUserBlob(JSONObject userBlob)
    {
        if (_debug) Log.d(LOG_TAG, "clientOwnerChangedUserBlob (" + userBlob.toString() + ")");
        
        NativeOnOwnerChangedUserBlob(userBlob.toString());
    }
    
    @Override
    public void clientReconnectedToService()
    {
        if (_debug) Log.d(LOG_TAG, "clientReconnectedToService ()");
    }
    
    @Override
    public void clientRoomWasDestroyed()
    {
        if (_debug) Log.d(LOG_TAG, "clientRoomWasDestroyed ()");
        
        // The client and all flags keep their values.
        NativeOnRoomDestroyed();
    }
    
}

/*
 * Takes string arguments, parses the JSON ones into JSONObject, and forwards each call to the
 * JNIBlobCastManager instance. A parse failure is logged and the call still goes ahead with a null
 * object. startSession and sendSessionMessage pass null for a null or empty string without parsing
 * it, while the other parsing methods try to parse any input. GetUserId returns the id reported by
 * UDIDManager.
 */
package com.torrolio.jbgplayer;

import android.util.Log;

import com.torrolio.framework.UDIDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JNIBlobCast
{
    private static final String LOG_TAG = "JNIBlobCast";

    public JNIBlobCast()
    {
    }

    /**
     * Reads UDIDManager.instance on each call, so that instance has to exist before this method
     * runs.
     */
    public String GetUserId() {
        return UDIDManager.instance.getUDID();
    }

    public void createRoom( String tHost, String tAppId, String sJsonRoom ) {
        JSONObject tRoomObj = null;

        try {
            tRoomObj = new JSONObject(sJsonRoom);
        } catch ( JSONException e ) {
            Log.e(LOG_TAG, "createRoom ERROR: " + e.getMessage());
        }
        // Runs even after a parse failure, and tRoomObj is then still null.
        JNIBlobCastManager.getInstance().createRoom(tHost, tAppId, tRoomObj);
    }

    public void destroy()
    {
        JNIBlobCastManager.getInstance().destroy();
    }

    public void disconnectFromService()
    {
        JNIBlobCastManager.getInstance().disconnectFromService();
    }

    public void getSessionStatus( String tSessionModule, String tSessionName )
    {
        JNIBlobCastManager.getInstance().getSessionStatus( tSessionModule, tSessionName );
    }

    public void joinRoom( String tHost, String tAppId, String tRoomId, String tName )
    {
        JNIBlobCastManager.getInstance().joinRoom( tHost, tAppId, tRoomId, tName );
    }

    public void lockRoom()
    {
        JNIBlobCastManager.getInstance().lockRoom();
    }

    /**
     * Sends the message to the room owner through JNIBlobCastManager.sendMessageToRoomOwner.
     */
    public void sendMessageToRoomOwner( String message )
    {
        JSONObject tMessageObj = null;

        // Unlike sendSessionMessage there is no empty-string guard, so an empty message is parsed,
        // logs an error and goes on as null.
        try
        {
            tMessageObj = new JSONObject( message );
        }
        catch ( JSONException e )
        {
            Log.e( LOG_TAG, "sendMessageToRoomOwner ERROR: " + e.getMessage() );
        }
        JNIBlobCastManager.getInstance().sendMessageToRoomOwner( tMessageObj );
    }

    public void sendSessionMessage( String tSessionModule, String tSessionName, String sJsonMessage )
    {
        JSONObject tMessageObj = null;

        // Callers can pass an empty string to send no payload. It reaches the manager as null
        // without any log entry.
        if ( sJsonMessage != null && !"".equals( sJsonMessage ) )
        {
            try
            {
                tMessageObj = new JSONObject( sJsonMessage );
            }
            catch ( JSONException e )
            {
                Log.e( LOG_TAG, "sendSessionMessage ERROR: " + e.getMessage() );
            }
        }

        JNIBlobCastManager.getInstance().sendSessionMessage( tSessionModule, tSessionName, tMessageObj );
    }

    public void setCustomerBlob( String tId, String sJsonBlob )
    {
        JSONObject tBlobObj = null;

        try
        {
            tBlobObj = new JSONObject( sJsonBlob );
        }
        catch ( JSONException e )
        {
            Log.e( LOG_TAG, "setCustomerBlob ERROR: " + e.getMessage() );
        }

        // The parsed blob and id go to the manager's setCustomer method.
        JNIBlobCastManager.getInstance().setCustomer( tId, tBlobObj );
    }

    public void setRoomBlob( String sJsonBlob )
    {
        JSONObject tBlobObj = null;

        try
        {
            tBlobObj = new JSONObject( sJsonBlob );
        }
        catch ( JSONException e )
        {
            Log.e( LOG_TAG, "setRoomBlob ERROR: " + e.getMessage() );
        }
        JNIBlobCastManager.getInstance().setRoomBlob( tBlobObj );
    }

    public void startSession( String tSessionModule, String tSessionName, String sJsonData )
    {
        JSONObject tDataObj = null;

        // Uses the same empty-string guard as sendSessionMessage, so a session can start with null
        // data and no log entry.
        if ( sJsonData != null && !"".equals( sJsonData ) )
        {
            try
            {
                tDataObj = new JSONObject( sJsonData );
            }
            catch ( JSONException e )
            {
                Log.e( LOG_TAG, "startSession ERROR: " + e.getMessage() );
            }
        }

        JNIBlobCastManager.getInstance().startSession( tSessionModule, tSessionName, tDataObj );
    }

    public void stopSession( String tSessionModule, String tSessionName )
    {
        JNIBlobCastManager.getInstance().stopSession( tSessionModule, tSessionName );
    }
}

package com.torrolio.blobcast;

import org.json.JSONObject;

/**
 * Callbacks from BlobCastClient. They are called on whatever thread the socket or HTTP library
 * delivers on, not necessarily the UI thread.
 */
public interface IBlobCastClientDelegate {
	
	
	/**
	 * Called when the BlobCast client failed to create a room.
	 */
	void clientFailedToCreateRoom();
	/**
	 * Called when the BlobCast client failed to join a room.
	 */
	void clientFailedToJoinRoom();
	/**
	 * Called when the BlobCast client failed to lock a room.
	 */
	void clientFailedToLockRoom();
	/**
	 * Called when the BlobCast client successfully created a room.
	 * 
	 * @param roomId The ID of the room that was created.
	 */
	void clientCreatedRoom(String roomId);
	/**
	 * Called when the BlobCast client successfully joined a room.
	 * 
	 * @param roomId The ID of the room that was joined.
	 */
	void clientJoinedRoom(String roomId);
	/**
	 * Called when the BlobCast client successfully locked a room.
	 */
	void clientLockedRoom();
	/**
	 * Called when the BlobCast client connection to blobcast
	 * has been severed.
	 * 
	 * @param reason "ROOM_DESTROYED" if a room was active at disconnect, otherwise an empty string.
	 */
	void clientDisconnectedFromService(String reason);
	/**
	 * Called when the BlobCast client has successfully reconnected to the
	 * server after being previously disconnected.
	 */
	void clientReconnectedToService();
	/**
	 * Called when the BlobCast client has been notified by the server that
	 * a customer of the current room has left.
	 * 
	 * @param userId The unique identity of the user who has left.
	 */
	void clientCustomerLeftRoom(String userId);
	/**
	 * Called when the BlobCast client has been notified by the server that
	 * a customer has joined the current room.
	 * 
	 * @param userId The unique identity of the user who has joined.
	 * @param name The name of the user who has joined.
	 * @param options The options string sent with this join, or null.
	 */
	void clientCustomerJoinedRoom(String userId, String name, String options);
	/**
	 * Called when the BlobCast client has been notified by the server that
	 * a customer has rejoined the current room.
	 * 
	 * @param userId The unique identity of the user who has rejoined.
	 * @param name The name of the user who has rejoined.
	 * @param options The options string sent with this rejoin, or null.
	 */
	void clientCustomerRejoinedRoom(String userId, String name, String options);
	/**
	 * Called when the BlobCast client has been notified by the server that
	 * a room owner has changed room blob.
	 * 
	 * @param blob The current room blob.
	 */
	void clientOwnerChangedRoomBlob(JSONObject blob );
	/**
	 * Called when the BlobCast client has been notified by the server that
	 * a room owner has changed user blob.
	 * 
	 * @param blob The current blob.
	 */
	void clientOwnerChangedUserBlob(JSONObject blob );
	/**
	 * Called when the BlobCast client has been notified by the server that
	 * a customer has sent a message to you, the room owner.
	 * 
	 * @param userId The ID of the user from whom this message came.
	 * @param message  The object with a custom message.
	 */
	void clientCustomer(String userId, JSONObject message);
	/**
	 * Called when the BlobCast client has been notified by the server that
	 * the room has been destroyed.
	 */
	void clientRoomWasDestroyed();
	/**
	 * Called when the BlobCast socket is reporting an error condition.
	 * 
	 * @param error The error reported on the socket.
	 */
	void onError(String error);
	/**
	 * Called when the BlobCast client receives a response from the server 
	 * to a request to start a session.
	 * 
	 * @param success True or False if this was successfully completed
	 * @param module The module that was started
	 * @param name The name we used to start this module
	 * @param response The custom response from the module
	 */
	void clientGotStartSessionResult(boolean success, String module, String name, String response);
	/**
	 * Called when the BlobCast client receives a response from the server 
	 * to a request to stop a session.
	 * 
	 * @param success True or False if this was successfully completed
	 * @param module The module that was stopped
	 * @param name The name we used to start this module
	 * @param response The custom response from the module
	 */
	void clientGotStopSessionResult(boolean success, String module, String name, String response);
	/**
	 * Called when the BlobCast client receives a response from the server 
	 * to a request to get the session status.
	 * 
	 * @param success True or False if this was successfully completed
	 * @param module The module that was queried
	 * @param name The name that was queried
	 * @param response The custom response from the module
	 */
	void clientGotGetSessionStatusResult(boolean success, String module, String name, String response);	
	/**
	 * Sent when a sendSessionMessage request has been processed on the server
	 * 
	 * @param success True or False if this was successfully completed
	 * @param module The module that received this message
	 * @param name The name that was used with the module
	 */
	void clientGotSendSessionMessageResult(boolean success, String module, String name);
}

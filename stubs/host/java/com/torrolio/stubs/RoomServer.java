/*
 * Stand-in for the game's room server (BlobCast), the server BlobCastClient and JNIecastManager
 * talk to. On HOST:PORT (127.0.0.1:38202, BlobCastClient's socket.io port) it answers the room
 * lookup GET /room[/<roomId>]?appid=<id> with {"server": HOST}, or {"error": ...} for an appid other
 * than APP_ID; speaks socket.io 0.9 (handshake POST /socket.io/1/, then a WebSocket whose "msg"
 * events carry one JSON object each): each Action gets the Result BlobCastClient reads, and Events
 * go to the room's other members; any other path takes an "ecast-v0" WebSocket that echoes text.
 */
package com.torrolio.stubs;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RoomServer
{
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 38202;
	public static final String APP_ID = "party";

	// All state below is used on AndroidAsync's server thread only.
	private static AsyncServerSocket sListener;
	private static final List<WebSocket> sSockets = new ArrayList<WebSocket>();
	private static final Map<String, Room> sRooms = new HashMap<String, Room>();
	private static int sCount;

	private RoomServer() {}

	private static final class Room
	{
		final String mId = String.valueOf(1000 + ++sCount);
		final List<Member> mMembers = new ArrayList<Member>(); // the owner first
		final Set<String> mSessions = new HashSet<String>();
		final Set<String> mJoined = new HashSet<String>(); // user ids that ever joined: a returning one rejoins
		boolean bLocked;
	}

	private static final class Member
	{
		final WebSocket mSocket;
		String mUserId;
		Room mRoom;

		Member(WebSocket socket)
		{
			mSocket = socket;
		}
	}

	/**
	 * Starts the server; does nothing when it already runs.
	 */
	public static synchronized void start()
	{
		if (sListener != null)
			return;
		AsyncHttpServer server = new AsyncHttpServer();
		server.get("/room(/.*)?", (request, response) -> response.send(APP_ID.equals(request.getQuery().getString("appid"))
			? json("server", HOST) : json("error", "unknown appid")));
		// The heartbeat timeout is left empty and no heartbeat is ever sent, where a socket.io 0.9
		// server fills it in and sends heartbeats.
		server.post("/socket.io/1/", (request, response) -> response.send(++sCount + "::60:websocket"));
		server.websocket("/socket.io/1/websocket/.*", (socket, request) -> {
			Member member = new Member(socket);
			sSockets.add(socket);
			socket.setStringCallback(text -> onPacket(member, text));
			socket.setClosedCallback(ex -> {
				sSockets.remove(socket);
				leave(member);
			});
			socket.send("1::");
		});
		server.websocket("/.*", "ecast-v0", (socket, request) -> {
			sSockets.add(socket);
			socket.setStringCallback(socket::send);
		});
		try
		{
			sListener = AsyncServer.getDefault().listen(InetAddress.getByName(HOST), PORT, server.getListenCallback());
		}
		catch (UnknownHostException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stops listening and closes every open socket.
	 */
	public static synchronized void stop()
	{
		AsyncServer.getDefault().run(() -> {
			if (sListener != null)
				sListener.stop();
			for (WebSocket socket : new ArrayList<WebSocket>(sSockets))
				socket.close();
			sSockets.clear();
			sRooms.clear();
		});
		sListener = null;
	}

	private static JSONObject json(String name, Object value)
	{
		try
		{
			return new JSONObject().put(name, value);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * A "5:::" packet is an event whose first argument is the Action; "0::" is the client leaving.
	 */
	private static void onPacket(Member member, String text)
	{
		try
		{
			if (text.startsWith("5:"))
				onAction(member, new JSONObject(text.split(":", 4)[3]).getJSONArray("args").getJSONObject(0));
			else if (text.startsWith("0:"))
				leave(member);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private static void onAction(Member member, JSONObject action) throws JSONException
	{
		String name = action.getString("action");
		JSONObject result = json("type", "Result").put("action", name).put("success", true);
		Room room = member.mRoom;
		member.mUserId = action.optString("userId");
		if ("CreateRoom".equals(name) || "JoinRoom".equals(name))
		{
			room = "CreateRoom".equals(name) ? new Room() : sRooms.get(action.optString("roomId"));
			if (room == null || room.bLocked)
			{
				send(member, result.put("success", false));
				return;
			}
			leave(member);
			sRooms.put(room.mId, room);
			room.mMembers.add(member);
			member.mRoom = room;
			send(member, result.put("roomId", room.mId));
			if (room.mMembers.size() > 1)
				send(room.mMembers.get(0), event(room, room.mJoined.add(member.mUserId) ? "CustomerJoinedRoom" : "CustomerRejoinedRoom").put("customerUserId", member.mUserId).put("customerName", action.optString("name")));
			return;
		}
		if (room == null)
			return;
		Member owner = room.mMembers.get(0);
		String session = action.optString("module") + "/" + action.optString("name");
		result.put("module", action.optString("module")).put("name", action.optString("name"));
		switch (name)
		{
			case "LockRoom":
				room.bLocked |= owner == member;
				send(member, json("type", "Result").put("action", name).put("success", owner == member));
				break;
			case "StartSession":
				room.mSessions.add(session);
				send(member, result);
				break;
			case "StopSession":
				send(member, result.put("success", room.mSessions.remove(session)));
				break;
			case "GetSessionStatus":
			case "SendSessionMessage":
				send(member, result.put("success", room.mSessions.contains(session)));
				break;
			case "SendMessageToRoomOwner":
				send(owner, event(room, "CustomerMessage").put("userId", member.mUserId).put("message", action.opt("message")));
				break;
			case "SetRoomBlob":
			case "SetCustomerBlob":
				for (Member other : room.mMembers)
				{
					if (other != member && ("SetRoomBlob".equals(name) || other.mUserId.equals(action.optString("customerUserId"))))
						send(other, event(room, "SetRoomBlob".equals(name) ? "RoomBlobChanged" : "CustomerBlobChanged").put("blob", action.opt("blob")));
				}
				break;
		}
	}

	/**
	 * The owner leaving destroys the room for the others; anyone else leaving is told to the owner.
	 */
	private static void leave(Member member)
	{
		Room room = member.mRoom;
		if (room == null)
			return;
		member.mRoom = null;
		boolean bOwner = room.mMembers.get(0) == member;
		room.mMembers.remove(member);
		try
		{
			if (!bOwner)
			{
				send(room.mMembers.get(0), event(room, "CustomerLeftRoom").put("customerUserId", member.mUserId));
				return;
			}
			sRooms.remove(room.mId);
			for (Member other : room.mMembers)
			{
				other.mRoom = null;
				send(other, event(room, "RoomDestroyed"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private static JSONObject event(Room room, String name) throws JSONException
	{
		return json("type", "Event").put("event", name).put("roomId", room.mId);
	}

	private static void send(Member member, JSONObject packet) throws JSONException
	{
		member.mSocket.send("5:::" + json("name", "msg").put("args", new JSONArray().put(packet)));
	}
}

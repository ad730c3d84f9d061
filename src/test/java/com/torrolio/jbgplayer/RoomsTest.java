/*
 * Runs the room and WebSocket calls the engine makes against a local room server and checks the
 * native callbacks the engine journal records. The tests cover room creation, joining, leaving and
 * rejoining, an owner leaving, the server going away, lookup and connection failures, messages,
 * sessions, and the WebSocket echo. Engine.await waits for a journal line with the given prefix
 * and gives the line, or null when it did not come.
 */
package com.torrolio.jbgplayer;

import com.sun.net.httpserver.HttpServer;
import com.torrolio.blobcast.BlobCastClient;
import com.torrolio.framework.UDIDManager;
import com.torrolio.stubs.Host;
import com.torrolio.stubs.RoomServer;
import com.torrolio.stubs.engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Game rooms and the WebSocket, as the engine calls them (JNIBlobCast, JNIWebSocket), against the
 * room server stand-in. Another player's device in the room is a second JNIBlobCastManager.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest
{
	/**
	 * host:port of the room server, as createRoom takes it.
	 */
	private static final String HUB = RoomServer.HOST + ":" + RoomServer.PORT;
	/**
	 * HTTP lookup address that joinRoom uses to find the room's server.
	 */
	private static final String LOOKUP = "http://" + HUB + "/room";
	/**
	 * Milliseconds to wait for each awaited callback.
	 */
	private static final long WAIT = 10000;

	private final JNIBlobCast mRooms = new JNIBlobCast();
	private final JNIWebSocket mSocket = new JNIWebSocket();
	/**
	 * Set only by tests that need a second device; tearDown destroys it only when set.
	 */
	private JNIBlobCastManager mOther;

	@Before
	public void setUp()
	{
		RoomServer.start();
		Host.launchInstalled();
		// Cleared after the launch so that lines journaled during startup are not matched.
		Engine.clear();
	}

	@After
	public void tearDown()
	{
		mRooms.destroy();
		if (mOther != null)
		{
			mOther.destroy();
		}
		mSocket.destroy();
		RoomServer.stop();
	}

	private static String createdRoomId()
	{
		// Waits for the creation callback and keeps the room id that follows the prefix.
		String line = Engine.await("NativeOnRoomCreated ", WAIT);
		assertNotNull(line);
		return line.substring("NativeOnRoomCreated ".length());
	}

	@Test
	public void createdRoomSeesTheCustomerWhoJoinsLeavesAndRejoins()
	{
		mRooms.createRoom(HUB, RoomServer.APP_ID, "{}");
		String room = createdRoomId();
		assertTrue(room.length() > 0);

		mOther = new JNIBlobCastManager();
		mOther.joinRoom(LOOKUP, RoomServer.APP_ID, room, "Bob");
		String joined = Engine.await("NativeOnCustomerJoinedRoom ", WAIT);
		assertNotNull(joined);
		// The join line ends with the customer's name and then null.
		assertTrue(joined, joined.endsWith(" Bob null"));

		// A device that only joined can leave; coming back, it is told to the owner as rejoined.
		assertNotNull(Engine.await("NativeOnJoinedRoom " + room, WAIT));
		// A device that joined without owning the room can disconnect, and the call reports true.
		assertTrue(mOther.disconnectFromService());
		assertNotNull(Engine.await("NativeOnCustomerLeftRoom ", WAIT));
		// The same name joining again is reported to the owner as a rejoin, not a new join.
		mOther.joinRoom(LOOKUP, RoomServer.APP_ID, room, "Bob");
		String rejoined = Engine.await("NativeOnCustomerRejoinedRoom ", WAIT);
		assertNotNull(rejoined);
		assertTrue(rejoined, rejoined.endsWith(" Bob null"));
	}

	@Test
	public void ownerWhoLeavesDestroysTheRoomWithoutTellingItsOwnEngine()
	{
		mOther = new JNIBlobCastManager();
		mRooms.createRoom(HUB, RoomServer.APP_ID, "{}");
		mOther.joinRoom(LOOKUP, RoomServer.APP_ID, createdRoomId(), "Bob");
		assertNotNull(Engine.await("NativeOnCustomerJoinedRoom ", WAIT));

		mRooms.disconnectFromService();
		assertNotNull(Engine.await("NativeOnRoomDestroyed", WAIT));
		// A zero wait checks that no disconnect line has arrived for the owner's own engine.
		assertNull(Engine.await("NativeOnDisconnectedFromService", 0));
	}

	@Test
	public void roomServerGoingAwayReachesTheEngine()
	{
		mRooms.createRoom(HUB, RoomServer.APP_ID, "{}");
		createdRoomId();
		RoomServer.stop();
		// Stopping the server reaches the engine as a disconnect with the reason ROOM_DESTROYED.
		assertEquals("NativeOnDisconnectedFromService ROOM_DESTROYED", Engine.await("NativeOnDisconnectedFromService", WAIT));
	}

	@Test
	public void roomServerThatCannotBeReachedFailsTheRoomCreation() throws IOException
	{
		// The lookup names a room server where nothing listens.
		HttpServer lookup = HttpServer.create(new InetSocketAddress(RoomServer.HOST, 0), 0);
		lookup.createContext("/room", exchange -> {
			// The lookup answers every request with a fixed server address.
			byte[] reply = "{\"server\":\"127.0.0.2\"}".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		lookup.start();
		try
		{
			// The host part points createRoom at the lookup server just started on its free port.
			mRooms.createRoom(RoomServer.HOST + ":" + lookup.getAddress().getPort(), RoomServer.APP_ID, "{}");
			assertNotNull(Engine.await("NativeOnFailedToCreateRoom", WAIT));
		}
		finally
		{
			lookup.stop(0);
		}
	}

	@Test
	public void clientWithoutARoomIgnoresRoomEventsAndSendsItsNextJoin() throws Exception
	{
		mOther = new JNIBlobCastManager();
		// The room is created with null as its options.
		mOther.createRoom(HUB, RoomServer.APP_ID, null);
		String room = createdRoomId();
		// A separate room client that reports to the shared JNIBlobCastManager instance under the
		// id "p1".
		BlobCastClient player = new BlobCastClient(JNIBlobCastManager.getInstance(), LOOKUP, RoomServer.APP_ID, "p1", false);
		// Room "0" was never created, so the join fails.
		player.joinRoom("0", "Pat");
		assertNotNull(Engine.await("NativeOnFailedToJoinRoom", WAIT));

		// A RoomDestroyed event pushed straight into the client, which has no room, must not reach
		// the engine.
		player.on("msg", new JSONArray("[{\"type\":\"Event\",\"event\":\"RoomDestroyed\",\"roomId\":\"" + room + "\"}]"), null);
		assertNull(Engine.await("NativeOnRoomDestroyed", 0));
		// The socket is still connected, and the join goes out on it.
		player.joinRoom(room, "Pat");
		assertNotNull(Engine.await("NativeOnJoinedRoom " + room, WAIT));
		player.destroy();
	}

	@Test
	public void messageToRoomOwnerArrivesAsCustomerMessage()
	{
		mOther = new JNIBlobCastManager();
		mOther.createRoom(HUB, RoomServer.APP_ID, null);
		String room = createdRoomId();
		// This device joins the room that the other manager owns, so its messages go to that
		// owner.
		mRooms.joinRoom(LOOKUP, RoomServer.APP_ID, room, "Ann");
		assertNotNull(Engine.await("NativeOnJoinedRoom " + room, WAIT));

		mRooms.sendMessageToRoomOwner("{\"vote\":2}");
		// The sender's userId, as the room client sent it, is the app's UDID.
		assertEquals("NativeOnCustomerSentMessage " + UDIDManager.instance.getUDID() + " {\"vote\":2}",
			Engine.await("NativeOnCustomerSentMessage ", WAIT));
	}

	@Test
	public void startedSessionReportsItsResult()
	{
		mRooms.createRoom(HUB, RoomServer.APP_ID, "{}");
		createdRoomId();

		// The result line repeats the two names, with null after them.
		mRooms.startSession("Poll", "vote", "");
		assertEquals("NativeOnClientGotStartSessionResult true Poll vote null",
			Engine.await("NativeOnClientGotStartSessionResult ", WAIT));
	}

	@Test
	public void lookupErrorFailsTheRoomCreation()
	{
		// An app id that the server does not know makes the lookup fail.
		mRooms.createRoom(HUB, "another-game", "{}");
		assertNotNull(Engine.await("NativeOnFailedToCreateRoom", WAIT));
	}

	@Test
	public void webSocketConnectsAndGetsItsMessageBack()
	{
		mSocket.connect(RoomServer.HOST, RoomServer.PORT, "/ecast", false);
		// The connect result is reported as a WebSocket event with success or failure.
		assertEquals("NativeHandleEvent WebSocket.ConnectResult success", Engine.await("NativeHandleEvent WebSocket.ConnectResult", WAIT));

		mSocket.sendMessage("hello");
		// The server sends the message back, and it arrives as a MessageReceived event.
		assertNotNull(Engine.await("NativeHandleEvent WebSocket.MessageReceived hello", WAIT));
	}

	@Test
	public void webSocketToPortWhereNothingListensFails() throws IOException
	{
		// Binding port 0 gets a free port; closing it leaves nothing listening there.
		ServerSocket free = new ServerSocket(0);
		free.close();

		mSocket.connect(RoomServer.HOST, free.getLocalPort(), "/ecast", false);
		assertEquals("NativeHandleEvent WebSocket.ConnectResult failure", Engine.await("NativeHandleEvent WebSocket.ConnectResult", WAIT));
	}
}

package com.torrolio.jbgplayer;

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
import java.net.ServerSocket;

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
	private static final String HUB = RoomServer.HOST + ":" + RoomServer.PORT;
	private static final String LOOKUP = "http://" + HUB + "/room";
	private static final long WAIT = 10000;

	private final JNIBlobCast mRooms = new JNIBlobCast();
	private final JNIWebSocket mSocket = new JNIWebSocket();
	private JNIBlobCastManager mOther;

	@Before
	public void setUp()
	{
		RoomServer.start();
		Host.launchInstalled();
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
		assertTrue(joined, joined.endsWith(" Bob null"));

		// A device that only joined can leave; coming back, it is told to the owner as rejoined.
		assertNotNull(Engine.await("NativeOnJoinedRoom " + room, WAIT));
		assertTrue(mOther.disconnectFromService());
		assertNotNull(Engine.await("NativeOnCustomerLeftRoom ", WAIT));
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
		assertNull(Engine.await("NativeOnDisconnectedFromService", 0));
	}

	@Test
	public void roomServerGoingAwayReachesTheEngine()
	{
		mRooms.createRoom(HUB, RoomServer.APP_ID, "{}");
		createdRoomId();
		RoomServer.stop();
		assertEquals("NativeOnDisconnectedFromService ROOM_DESTROYED", Engine.await("NativeOnDisconnectedFromService", WAIT));
	}

	@Test
	public void messageToRoomOwnerArrivesAsCustomerMessage()
	{
		mOther = new JNIBlobCastManager();
		mOther.createRoom(HUB, RoomServer.APP_ID, null);
		String room = createdRoomId();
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

		mRooms.startSession("Poll", "vote", "");
		assertEquals("NativeOnClientGotStartSessionResult true Poll vote null",
			Engine.await("NativeOnClientGotStartSessionResult ", WAIT));
	}

	@Test
	public void lookupErrorFailsTheRoomCreation()
	{
		mRooms.createRoom(HUB, "another-game", "{}");
		assertNotNull(Engine.await("NativeOnFailedToCreateRoom", WAIT));
	}

	@Test
	public void webSocketConnectsAndGetsItsMessageBack()
	{
		mSocket.connect(RoomServer.HOST, RoomServer.PORT, "/ecast", false);
		assertEquals("NativeHandleEvent WebSocket.ConnectResult success", Engine.await("NativeHandleEvent WebSocket.ConnectResult", WAIT));

		mSocket.sendMessage("hello");
		assertNotNull(Engine.await("NativeHandleEvent WebSocket.MessageReceived hello", WAIT));
	}

	@Test
	public void webSocketToPortWhereNothingListensFails() throws IOException
	{
		ServerSocket free = new ServerSocket(0);
		free.close();

		mSocket.connect(RoomServer.HOST, free.getLocalPort(), "/ecast", false);
		assertEquals("NativeHandleEvent WebSocket.ConnectResult failure", Engine.await("NativeHandleEvent WebSocket.ConnectResult", WAIT));
	}
}

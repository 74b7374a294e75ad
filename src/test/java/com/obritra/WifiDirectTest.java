/*
 * Drives the app's Wi-Fi Direct local play through OriginNativeActivity's static calls, with
 * Robolectric broadcasts and ShadowWifiP2pRadio listeners playing the radio and a Peer socket on
 * loopback playing the other device. Each test begins with launch and a this-device broadcast that
 * makes ME the local address, and ends by ending the match. Engine calls are recorded by
 * ShadowOriginJNIFunctions; await polls those records because socket work finishes off the test
 * thread. Peer speaks the channel format: a header int, then length-prefixed packets, the first
 * holding an id and a name.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import host.ShadowOriginJNIFunctions;
import host.ShadowWifiP2pRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Local play over Wi-Fi Direct from the engine's calls, each against a plain socket peer on loopback. */
public class WifiDirectTest extends ActivityTestCase {
	/**
	 * The int each side writes first on a channel; shake sends it and requires the app to answer
	 * with the same value.
	 */
	private static final int HEADER = 1157563407;
	/**
	 * ME becomes this device's address in start; PEER is the id the test's socket claims in its
	 * handshake and the creator of found groups.
	 */
	private static final String ME = "02:00:00:00:00:01", PEER = "02:00:00:00:00:02";
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * Engine call for a local player's state change, recorded with name, address and state.
	 */
	private static final String PLAYER = "originLocalPlayerChangedState";

	@Before
	public void start() {
		launch();
		// Announcing this device sets the address that startLocalMatchRoom returns and that the
		// app puts in its handshake.
		WifiP2pDevice me = new WifiP2pDevice();
		me.deviceAddress = ME;
		me.deviceName = "Tablet";
		broadcast( new Intent( WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION ).putExtra( WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me ) );
	}

	/**
	 * Ending the match after each test keeps sockets and groups from leaking into the next one.
	 */
	@After
	public void end() { OriginNativeActivity.endMatch(); }

	@Test
	public void radioTellsWhetherP2pIsEnabled() {
		// Availability follows the latest state broadcast: enabled gives true, then disabled gives
		// false.
		broadcast( new Intent( WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION ).putExtra( WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED ) );
		assertTrue( OriginNativeActivity.isWifiP2pAvailable() );
		broadcast( new Intent( WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION ).putExtra( WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED ) );
		assertFalse( OriginNativeActivity.isWifiP2pAvailable() );
	}

	@Test
	public void hostTakesAPlayerPlaysAndSeesItDrop() throws Exception {
		// No service is advertised until the radio reports the group formed with this device as
		// owner.
		assertEquals( ME, OriginNativeActivity.startLocalMatchRoom( "s1", "Hostess" ) );
		idle();
		assertTrue( ShadowWifiP2pRadio.localServices.isEmpty() );
		connected( true );
		assertEquals( 1, ShadowWifiP2pRadio.localServices.size() );
		// connected() gives loopback as the owner address, so the peer reaches the hosted port
		// there.
		try( Peer peer = new Peer( new Socket( LOOPBACK, group().port ) ) ) {
			peer.shake( "Joiner", "Hostess" );
			await( PLAYER, "Joiner", PEER, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED );
			OriginNativeActivity.syncLocalPlayer();
			assertEquals( ME, ShadowOriginJNIFunctions.last( "originSyncLocalPlayer" )[0] );

			peer.send( new byte[] { 1, 2 } );
			await( "originOnMatchDataReceived", PEER, new byte[] { 1, 2 } );
			// Aimed only at an unknown id, so nothing reaches the peer, and the next packet the
			// peer receives is byte 3.
			OriginNativeActivity.sendMatchDataSpecific( new byte[] { 9 }, true, new String[] { "someone else" } );
			OriginNativeActivity.sendMatchData( new byte[] { 3 }, true );
			assertArrayEquals( new byte[] { 3 }, peer.receive() );

			// Finishing reports the room as three lists (ids, names and "3") and stops
			// advertising; resuming advertises the group again.
			OriginNativeActivity.finishLocalMatchmaking();
			idle();
			assertArrayEquals( new Object[] { new String[] { PEER }, new String[] { "Joiner" }, new String[] { "3" } }, ShadowOriginJNIFunctions.last( "originOnRoomConnected" ) );
			assertTrue( ShadowWifiP2pRadio.localServices.isEmpty() );
			OriginNativeActivity.resumeBroadcastingHostedGroup();
			idle();
			assertEquals( 1, ShadowWifiP2pRadio.localServices.size() );
		}
		// Closing the peer's socket at the end of the try must make the app report the player
		// disconnected.
		await( PLAYER, "Joiner", PEER, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_DISCONNECTED );
	}

	@Test
	public void searchFindsGroupsOfItsSessionAndSearchesAgain() {
		// Only s1 counts and a repeated report of PEER is not passed on, so one AVAILABLE call is
		// recorded from three finds.
		OriginNativeActivity.findWifiServers( "s1", "Joiner" );
		idle();
		found( "02:00:00:00:00:03", "s2", 1 );
		found( PEER, "s1", 1 );
		found( PEER, "s1", 1 );
		Object[] available = { "Hostess", PEER, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_AVAILABLE };
		assertArrayEquals( new Object[][] { available }, engine( PLAYER ).toArray() );

		// After cancel and resume, the same group is reported again, giving a second AVAILABLE
		// call.
		OriginNativeActivity.cancelLocalMatchConnectionResumeSearch();
		idle();
		found( PEER, "s1", 1 );
		assertArrayEquals( new Object[][] { available, available }, engine( PLAYER ).toArray() );
	}

	@Test
	public void joinerConnectsToTheOwnerPlaysAndLeaves() throws Exception {
		// The test plays the owner: a loopback server on a free port that found() advertises, with
		// a 5 s accept timeout.
		try( ServerSocket owner = new ServerSocket( 0, 1, LOOPBACK ) ) {
			owner.setSoTimeout( 5000 );
			OriginNativeActivity.findWifiServers( "s1", "Joiner" );
			idle();
			found( PEER, "s1", owner.getLocalPort() );
			// The host is first reported CONNECTING; the app's socket is accepted after
			// connected(false) gives the owner's loopback address.
			OriginNativeActivity.connectToWifiServer( PEER );
			idle();
			assertArrayEquals( new Object[] { "Hostess", PEER, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTING }, ShadowOriginJNIFunctions.last( PLAYER ) );

			connected( false );
			try( Peer peer = new Peer( owner.accept() ) ) {
				peer.shake( "Hostess", "Joiner" );
				await( PLAYER, "Hostess", PEER, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED );
				peer.send( new byte[] { 5 } );
				await( "originOnMatchDataReceived", PEER, new byte[] { 5 } );
				OriginNativeActivity.sendMatchDataSpecific( new byte[] { 6 }, false, new String[] { PEER } );
				assertArrayEquals( new byte[] { 6 }, peer.receive() );

				// Disconnecting closes the app's end, so the peer reads end of stream (-1).
				OriginNativeActivity.disconnectLocalPlayerFromOthers( PEER );
				await( PLAYER, "Hostess", PEER, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_DISCONNECTED );
				assertEquals( -1, peer.in.read() );
			}
		}
	}

	@Test
	public void pauseAndStopCloseEveryChannelAndTheServer() throws Exception {
		OriginNativeActivity.startLocalMatchRoom( "s1", "Hostess" );
		idle();
		connected( true );
		WifiGroup hosted = group();
		try( Peer peer = new Peer( new Socket( LOOPBACK, hosted.port ) ) ) {
			peer.shake( "Joiner", "Hostess" );
			await( PLAYER, "Joiner", PEER, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED );
			// Pausing and stopping the activity must close the peer's channel and drop the hosted
			// group.
			controller.pause().stop();
			assertEquals( -1, peer.in.read() );
		}
		assertNull( group() );
		// a connect to the freed port could meet itself, so the server socket is asked directly
		assertTrue( ReflectionHelpers.<ServerSocket>getField( hosted, "serverSocket" ).isClosed() );
	}

	/**
	 * Calls idle() after sending, before the test checks the broadcast's effects.
	 */
	private void broadcast( Intent intent ) {
		activity.sendBroadcast( intent );
		idle();
	}

	/** The radio has formed the group, with this device as its owner or as a client, at the loopback address. */
	private void connected( boolean owner ) {
		// The connection info is set for the shadow radio's channel, then the connection-changed
		// broadcast prompts the app to act on it.
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = owner;
		info.groupOwnerAddress = LOOPBACK;
		shadowOf( (WifiP2pManager) activity.getSystemService( Context.WIFI_P2P_SERVICE ) ).setConnectionInfo( ShadowWifiP2pRadio.channel, info );
		broadcast( new Intent( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ) );
	}

	/**
	 * Reads the activity's wifip2p groupManager; null once no group is held.
	 */
	private WifiGroup group() {
		return ReflectionHelpers.<WifiGroupManager>getField( activity.wifip2p, "groupManager" ).getCurrentGroup();
	}

	/** The radio's answer to service discovery: a group's TXT record and its service, from its creator. */
	private static void found( String creator, String session, int port ) {
		// The TXT record is delivered before the service, both from the same device; e.g.
		// found(PEER, "s1", 40000) advertises port "40000" as text.
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceAddress = creator;
		Map<String, String> record = new HashMap<>();
		record.put( "session", session );
		record.put( "name", "Hostess" );
		record.put( "port", String.valueOf( port ) );
		ShadowWifiP2pRadio.txtRecordListener.onDnsSdTxtRecordAvailable( "localmatch._localmatch._tcp.local.", record, device );
		ShadowWifiP2pRadio.serviceListener.onDnsSdServiceAvailable( "localmatch", "_localmatch._tcp.local.", device );
	}

	/**
	 * Matches by deep equality, so byte arrays compare by content; polls every 5 ms and fails
	 * after 5 s.
	 */
	private static void await( String name, Object... args ) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while( engine( name ).stream().noneMatch( call -> Arrays.deepEquals( call, args ) ) ) {
			assertTrue( name + Arrays.deepToString( args ) + " not called", System.currentTimeMillis() < end );
			Thread.sleep( 5 );
		}
	}

	/** The test's end of a channel, as plain sockets and the packet format readPacket reads. */
	private static class Peer implements AutoCloseable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Peer( Socket s ) throws IOException {
			socket = s;
			// A read timeout makes a missing reply fail the test instead of hanging it.
			socket.setSoTimeout( 5000 );
			in = new DataInputStream( s.getInputStream() );
			out = new DataOutputStream( s.getOutputStream() );
		}

		/** Header and this peer's id and name, then checks the app's. */
		void shake( String name, String appName ) throws IOException {
			// For PEER and "Joiner" the packet is 19 + 8 = 27 bytes (a 2-byte length before each
			// UTF string); the reply must hold ME and appName the same way.
			ByteArrayOutputStream fields = new ByteArrayOutputStream();
			new DataOutputStream( fields ).writeUTF( PEER );
			new DataOutputStream( fields ).writeUTF( name );
			out.writeInt( HEADER );
			send( fields.toByteArray() );
			assertEquals( HEADER, in.readInt() );
			DataInputStream app = new DataInputStream( new ByteArrayInputStream( receive() ) );
			assertEquals( ME, app.readUTF() );
			assertEquals( appName, app.readUTF() );
		}

		/**
		 * A 4-byte big-endian length, then the bytes; {1, 2} goes out as 0, 0, 0, 2, 1, 2.
		 */
		void send( byte[] data ) throws IOException {
			out.writeInt( data.length );
			out.write( data );
		}

		/**
		 * readFully waits for all the stated bytes or throws on the timeout.
		 */
		byte[] receive() throws IOException {
			byte[] data = new byte[in.readInt()];
			in.readFully( data );
			return data;
		}

		/**
		 * Closing the socket closes both streams, which the app sees as the peer leaving.
		 */
		@Override
		public void close() throws IOException { socket.close(); }
	}
}

package com.obritra;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One local match: the peer that created it and a channel to each other player. The creator takes
 * players on a server socket; a joiner opens one channel to the group owner. Both ends of a new
 * channel send the header, then a packet with their id and name; the other end's packet identifies
 * the channel, and every later packet is match data.
 */
public class WifiGroup {
	public static final String TAG = "wifi_group";

	public String sessionId;
	public WifiPeer creator;
	/**
	 * A joiner's port comes from the advertisement. The creator's is 0 until host picks one.
	 */
	public int port;

	private String playerName; // this device's player, as the handshake names it
	private ServerSocket serverSocket;
	/**
	 * Makes sure connectTo opens at most one channel, however many connection broadcasts arrive.
	 */
	private boolean joined;
	/**
	 * Guarded by its own lock. It also holds channels whose peer has not identified itself yet.
	 */
	private final ArrayList<WifiCommunicationChannel> channels = new ArrayList<WifiCommunicationChannel>();

	public WifiGroup( String _sessionId, WifiPeer _creator, int _port, String _playerName ) {
		sessionId = _sessionId;
		creator = _creator;
		port = _port;
		playerName = _playerName;
		serverSocket = null;
		joined = false;
	}

	public boolean isHosted() { return serverSocket != null; }

	// the creator takes players at its group address, on a port the system picks; the advertisement names it
	public void host( InetAddress address ) throws IOException {
		// Port 0 lets the system pick, and the field takes the picked port next; 50 is the
		// backlog.
		serverSocket = new ServerSocket( 0, 50, address );
		port = serverSocket.getLocalPort();
		final ServerSocket server = serverSocket;
		new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					while( true ) {
						// Each channel gets its own thread, because talk blocks on its input until
						// it closes.
						final WifiCommunicationChannel channel = new WifiCommunicationChannel( server.accept(), true );
						new Thread( new Runnable() {
							@Override
							public void run() { talk( channel ); }
						} ).start();
					}
				} catch( IOException e ) {
					// accept throws once close() shuts the server socket, and that is the only way
					// out of this loop.
					Log.d( TAG, "server socket closed" );
				}
			}
		} ).start();
	}

	// a joiner opens its one channel to the group owner
	public void connectTo( final InetAddress groupOwner ) {
		if( joined ) { return; }
		joined = true;
		new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					talk( new WifiCommunicationChannel( new Socket( groupOwner, port ), false ) );
				} catch( IOException e ) {
					Log.e( TAG, "could not connect to the group owner: " + e.getMessage() );
					// joined stays true, so this group is not connected to again after a failure.
					OriginJNIFunctions.originOnMatchEnd( OriginNativeActivity.END_MATCH_REASON_ERROR );
					OriginJNIFunctions.originOnMatchMakingError( "Error: could not connect to the group." );
				}
			}
		} ).start();
	}

	// every packet goes over TCP, so reliable or not it arrives, in order
	public void sendData( byte[] data, boolean reliable, String[] recipients ) {
		// null recipients means everyone. Only identified peers are sent to, and a failed write to
		// one does not stop the rest.
		for( WifiPeer peer : getPeers() ) {
			if( recipients == null || Arrays.asList( recipients ).contains( peer.id ) ) {
				try {
					writePacket( peer.getChannel(), data );
				} catch( IOException e ) {
					Log.e( TAG, "could not send data to " + peer.id + ": " + e.getMessage() );
				}
			}
		}
	}

	public ArrayList<WifiPeer> getPeers() {
		ArrayList<WifiPeer> peers = new ArrayList<WifiPeer>();
		synchronized( channels ) {
			for( WifiCommunicationChannel channel : channels ) {
				if( channel.identified() ) { peers.add( channel.getPeer() ); }
			}
		}
		return peers;
	}

	public void disconnect( String id ) {
		for( WifiPeer peer : getPeers() ) {
			// Every channel whose peer has this id is dropped, and the engine hears of each one.
			if( peer.id.equals( id ) ) { drop( peer.getChannel() ); }
		}
	}

	// closes the server socket and every channel, telling the engine nothing
	public void close() {
		try {
			if( serverSocket != null ) { serverSocket.close(); }
		} catch( IOException e ) {
			e.printStackTrace();
		}
		ArrayList<WifiCommunicationChannel> closing;
		synchronized( channels ) {
			// The channels are copied and cleared under the lock, so drop finds them gone and
			// tells the engine nothing.
			closing = new ArrayList<WifiCommunicationChannel>( channels );
			channels.clear();
		}
		for( WifiCommunicationChannel channel : closing ) { channel.disconnect(); }
	}

	// handshake, then packets until the channel closes
	private void talk( WifiCommunicationChannel channel ) {
		// Added before the handshake, so close() also reaches a channel that is still handshaking.
		synchronized( channels ) { channels.add( channel ); }
		try {
			// buffered, so a packet's first bytes can be waited for and left for readPacket
			DataInputStream input = new DataInputStream( new BufferedInputStream( channel.socket.getInputStream() ) );
			// readPacket must read through this same buffered stream; a second wrapper would lose
			// bytes already buffered here.
			channel.input = input;

			ByteArrayOutputStream handshake = new ByteArrayOutputStream();
			DataOutputStream fields = new DataOutputStream( handshake );
			fields.writeUTF( WifiGroupManager.thisDeviceId );
			fields.writeUTF( playerName );
			// The header and our own packet are sent before reading, so neither end waits on the
			// other's handshake.
			channel.writeAndroidHeader();
			writePacket( channel, handshake.toByteArray() );
			channel.setHandShakeSent();

			// A missing or wrong header ends the channel through the catch below.
			if( input.readInt() != WifiCommunicationChannel.ANDROID_HEADER ) {
				throw new IOException( "no header" );
			}
			while( waitForPacket( input ) ) {
				byte[] packet = channel.readPacket();
				if( packet == null ) {
					continue;
				}
				if( channel.identified() ) {
					OriginJNIFunctions.originOnMatchDataReceived( channel.getPeer().id, packet );
				} else {
					// The fields are in the order talk writes them: id first, then name.
					DataInputStream in = new DataInputStream( new ByteArrayInputStream( packet ) );
					WifiPeer peer = new WifiPeer( in.readUTF(), in.readUTF(), channel.address );
					channel.identify( peer );
					peer.setStatus( OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED );
					OriginJNIFunctions.originLocalPlayerChangedState( peer.name, peer.id, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED );
				}
			}
		} catch( IOException e ) {
			Log.d( TAG, "channel closed: " + e.getMessage() );
		}
		drop( channel );
	}

	// blocks until a packet's size and first byte have come, and leaves them unread; false at its end
	private static boolean waitForPacket( DataInputStream input ) throws IOException {
		// Marks 5 bytes, a 4-byte size and one data byte. readInt throws at a clean end, which
		// drops the channel.
		input.mark( 5 );
		input.readInt();
		boolean more = input.read() != -1;
		input.reset();
		return more;
	}

	private static void writePacket( WifiCommunicationChannel channel, byte[] packet ) throws IOException {
		DataOutputStream output = channel.output;
		if( output == null ) {
			throw new IOException( "channel closed" );
		}
		// Locked on the stream, so senders on other threads cannot interleave one packet's size
		// with another's bytes.
		synchronized( output ) {
			output.writeInt( packet.length );
			output.write( packet );
		}
	}

	// a channel still in the group tells the engine its peer has gone
	private void drop( WifiCommunicationChannel channel ) {
		boolean inGroup;
		// remove is false after close() or an earlier drop, so the engine hears of each departure
		// at most once.
		synchronized( channels ) { inGroup = channels.remove( channel ); }
		channel.disconnect();
		WifiPeer peer = channel.getPeer();
		if( inGroup && peer != null ) {
			peer.setStatus( OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_DISCONNECTED );
			OriginJNIFunctions.originLocalPlayerChangedState( peer.name, peer.id, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_DISCONNECTED );
		}
	}
}

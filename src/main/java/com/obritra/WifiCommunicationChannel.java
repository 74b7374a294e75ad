/*
 * Wraps one socket to a Wi-Fi peer with data streams and reads length-prefixed packets from it. A
 * channel gets its socket through setSocket, is later linked to a WifiPeer by identify, and
 * records whether the handshake was sent and whether a server socket created it. readPacket and
 * disconnect both lock on the channel, so a read never finds its streams closed partway through.
 * Read errors end the match through OriginJNIFunctions.
 */
package com.obritra;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class WifiCommunicationChannel {
	public static final String TAG = "wifi_channel";
	/**
	 * The integer writeAndroidHeader writes to the output stream.
	 */
	public static final int ANDROID_HEADER = 1157563407;
	

	private WifiPeer peer;

	public DataOutputStream output;
	public DataInputStream input;
	
	public Socket socket;
	public String address;
	public InetAddress inetAddress;

	private boolean _createdByServerSocket;
	private boolean _handShakeSent;
	
	/**
	 * The fields are cleared first, so setSocket finds no earlier socket and accepts the given
	 * one.
	 */
	public WifiCommunicationChannel( Socket _socket, boolean createdByServerSocket ) {
		output = null;
		input = null;
		socket = null;
		address = null;
		inetAddress = null;

		peer = null;

		_createdByServerSocket = false;
		_handShakeSent = false;
		
		setSocket( _socket, createdByServerSocket );
	}
	
	/**
	 * The link goes both ways: the peer is also given this channel.
	 */
	public void identify( WifiPeer peer ) {
		this.peer = peer;
		this.peer.setChannel( this );
	}
	
	public boolean identified() {
		return peer != null;
	}
	
	public WifiPeer getPeer() {
		return peer;
	}
	
	public void setHandShakeSent() {
		_handShakeSent = true;
	}
	
	public boolean handShakeSent() {
		return _handShakeSent;
	}
	
	public boolean createdByServerSocket() {
		return _createdByServerSocket;
	}
	
	/**
	 * Accepts a socket only once; a null or second socket is logged and ignored. If getting the
	 * streams fails, address is still set but output and input stay null.
	 */
	public void setSocket( Socket _socket, boolean createdByServerSocket ) {
		if( _socket == null ) {
			Log.e( TAG, "trying to set channel socket to a null one" );
		} else if( socket != null ) {
			Log.e( TAG, "trying to set channel socket, but it already has one" );
		} else {
			socket = _socket;
			_createdByServerSocket = createdByServerSocket;
			
			inetAddress = socket.getInetAddress();
			address = inetAddress.getHostAddress();
			
			try {
				output = new DataOutputStream( socket.getOutputStream() );
				input = new DataInputStream( socket.getInputStream() );
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Closes the streams and the socket, then nulls them so readPacket returns null afterwards. A
	 * failed close skips the remaining closes, but all three fields are still cleared.
	 */
	public void disconnect() {
		synchronized( this ) {
			try {
				if( output != null ) { output.close(); }
				if( input != null ) { input.close(); }
				if( socket != null ) { socket.close(); }
			} catch( IOException e ) {
				e.printStackTrace();
			}
			
			output = null;
			input = null;
			socket = null;
		}
	}
	
	/**
	 * Returns one packet, or null when no full packet is ready, the channel is closed, or an error
	 * ended the match. A packet is a 4-byte big-endian size from 1 to 1048576, followed by that
	 * many bytes. For example, 00 00 00 03 followed by three bytes gives a 3-byte array.
	 */
	public byte[] readPacket() {
		// A quick check without the lock; the check is repeated inside the lock.
		if( input == null ) { return null; }
		
		int result = -1;
		byte[] packet = null;
		try {
			synchronized( this ) {
				if( input == null ) { return null; } // disconnected meanwhile
				// Only more than 4 buffered bytes, a size plus at least one data byte, start a
				// read; otherwise the call returns null.
				if( input.available() > 4 ) { // read the packet size first
					// read the size
					int sizeOfData = input.readInt(); // 4 bytes
					// make sure its a valid value
					if( sizeOfData < 1 || sizeOfData > 1048576 ) {
						Log.e( TAG, "packet error, got size: " + sizeOfData );
						OriginJNIFunctions.originOnMatchEnd( OriginNativeActivity.END_MATCH_REASON_ERROR );
						OriginJNIFunctions.originOnMatchMakingError( "Error: got packet size 0." );
						return null;
					} 
					// read the packet data
					int bytesRead = 0;
					packet = new byte[sizeOfData];
					// Reads byte by byte while holding the lock, blocking until the rest arrives;
					// -1 means the stream has ended.
					while( bytesRead < sizeOfData ) {
						result = input.read();
						if( result == -1 ) {
							Log.e( TAG, "error reading packet. got -1. probably disconnected" );
							OriginJNIFunctions.originOnMatchEnd( OriginNativeActivity.END_MATCH_REASON_ERROR );
							OriginJNIFunctions.originOnMatchMakingError( "Error: error reading packet data." );
							return null;
						}
						packet[bytesRead++] = (byte) result;
					}
					if( bytesRead != sizeOfData ) {
						Log.e( TAG, "error reading packet. tried to read " + sizeOfData + " bytes, but actually read " + bytesRead + " bytes." );
						OriginJNIFunctions.originOnMatchEnd( OriginNativeActivity.END_MATCH_REASON_ERROR );
						return null;
					}
				}
			}
		} catch( IOException e ) {
			// Any I/O failure also ends the match, but sends no matchmaking error message.
			Log.e( TAG, "error receiving packet" );
			OriginJNIFunctions.originOnMatchEnd( OriginNativeActivity.END_MATCH_REASON_ERROR );
			packet = null;
		}
		return packet;
	}

	/**
	 * The failure is printed and rethrown, so the caller still sees it.
	 */
	public void writeAndroidHeader() throws IOException {
		try {
			output.writeInt( ANDROID_HEADER );
		} catch( IOException e ) {
			e.printStackTrace();
			throw e;
		}
	}
}

package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Participant;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Play Games' real-time rooms, as the server runs them: a room made or joined gets an
 * id and the local player as participant "p_1", and its listener hears onRoomCreated/onJoinedRoom;
 * a leave is answered with onLeftRoom. Other events (peers, connection) are the tests' to deliver.
 */
public class RealTimeMultiplayer {
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent( int statusCode, int tokenId, String recipientParticipantId );
	}

	private Room open( GoogleApiClient client, RoomConfig config ) {
		Room room = new Room( "room" + ( client.rooms.size() + 1 ), config );
		room.participants.put( "p_1", new Participant( client.player.getDisplayName(), client.player ) );
		client.rooms.put( room.getRoomId(), room );
		return room;
	}

	public void create( GoogleApiClient client, RoomConfig config ) {
		final Room room = open( client, config );
		post( () -> config.getRoomUpdateListener().onRoomCreated( GamesStatusCodes.STATUS_OK, room ) );
	}

	public void join( GoogleApiClient client, RoomConfig config ) {
		// Makes a new room with only the local player and ignores the invitation to accept, while
		// Play Games joins the inviter's room.
		final Room room = open( client, config );
		post( () -> config.getRoomUpdateListener().onJoinedRoom( GamesStatusCodes.STATUS_OK, room ) );
	}

	public void leave( GoogleApiClient client, RoomUpdateListener listener, String roomId ) {
		post( () -> listener.onLeftRoom( GamesStatusCodes.STATUS_OK, roomId ) );
	}

	public int sendReliableMessage( GoogleApiClient client, ReliableMessageSentCallback callback, byte[] data, String roomId, String recipientParticipantId ) {
		int token = send( client, data, roomId, recipientParticipantId, "reliable" );
		post( () -> callback.onRealTimeMessageSent( GamesStatusCodes.STATUS_OK, token, recipientParticipantId ) );
		return token;
	}

	public int sendUnreliableMessage( GoogleApiClient client, byte[] data, String roomId, String recipientParticipantId ) {
		send( client, data, roomId, recipientParticipantId, "unreliable" );
		return GamesStatusCodes.STATUS_OK;
	}

	public int sendUnreliableMessageToOthers( GoogleApiClient client, byte[] data, String roomId ) {
		Room room = client.rooms.get( roomId );
		for( String id : room.getParticipantIds() ) {
			if( room.getParticipant( id ).getPlayer() != client.player ) send( client, data, roomId, id, "unreliable" );
		}
		return GamesStatusCodes.STATUS_OK;
	}

	private int send( GoogleApiClient client, byte[] data, String roomId, String recipientParticipantId, String kind ) {
		Room room = client.rooms.get( roomId );
		room.sent.add( recipientParticipantId + " " + kind + " " + new String( data, StandardCharsets.ISO_8859_1 ) );
		return room.sent.size();
	}

	private static void post( Runnable serverEvent ) { new Handler( Looper.getMainLooper() ).post( serverEvent ); }
}

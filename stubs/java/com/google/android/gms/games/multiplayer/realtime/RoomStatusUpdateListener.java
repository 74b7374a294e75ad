package com.google.android.gms.games.multiplayer.realtime;

import java.util.List;

/** Stand-in for Play Games' listener of the server's events about a room's peers and connection. */
public interface RoomStatusUpdateListener {
	void onConnectedToRoom( Room room );
	void onDisconnectedFromRoom( Room room );
	void onP2PConnected( String participantId );
	void onP2PDisconnected( String participantId );
	void onPeerDeclined( Room room, List<String> participantIds );
	void onPeerInvitedToRoom( Room room, List<String> participantIds );
	void onPeerJoined( Room room, List<String> participantIds );
	void onPeerLeft( Room room, List<String> participantIds );
	void onPeersConnected( Room room, List<String> participantIds );
	void onPeersDisconnected( Room room, List<String> participantIds );
	void onRoomAutoMatching( Room room );
	void onRoomConnecting( Room room );
}

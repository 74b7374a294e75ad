package com.google.android.gms.games.multiplayer.realtime;

/** Stand-in for Play Games' listener of the server's answers about the local player's room. */
public interface RoomUpdateListener {
	void onJoinedRoom( int statusCode, Room room );
	void onLeftRoom( int statusCode, String roomId );
	void onRoomConnected( int statusCode, Room room );
	void onRoomCreated( int statusCode, Room room );
}

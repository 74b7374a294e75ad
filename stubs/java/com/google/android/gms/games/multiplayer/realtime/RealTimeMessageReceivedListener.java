package com.google.android.gms.games.multiplayer.realtime;

/** Stand-in for Play Games' listener of messages received in a room. */
public interface RealTimeMessageReceivedListener {
	void onRealTimeMessageReceived( RealTimeMessage message );
}

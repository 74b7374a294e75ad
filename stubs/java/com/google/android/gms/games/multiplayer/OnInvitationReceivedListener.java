package com.google.android.gms.games.multiplayer;

/** Stand-in for Play Games' invitation listener. */
public interface OnInvitationReceivedListener {
	void onInvitationReceived( Invitation invitation );
	void onInvitationRemoved( String invitationId );
}

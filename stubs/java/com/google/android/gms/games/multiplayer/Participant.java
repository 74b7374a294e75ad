package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

/** Stand-in for Play Games' Participant: a name in a room, and its player (null for one auto-matched). */
public class Participant {
	private final String displayName;
	private final Player player;

	public Participant( String displayName, Player player ) {
		this.displayName = displayName;
		this.player = player;
	}

	public String getDisplayName() { return displayName; }

	public Player getPlayer() { return player; }
}

package com.google.android.gms.games.multiplayer;

/** Stand-in for Play Games' Multiplayer keys: an invitation in a connection hint, and the auto-match criteria's bounds. */
public interface Multiplayer {
	String EXTRA_INVITATION = "invitation";
	String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
}

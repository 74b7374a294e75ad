package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games' SnapshotMetadata: a saved game's description and played time. */
public class SnapshotMetadata {
	final String description;
	final long playedTime;

	SnapshotMetadata( String description, long playedTime ) {
		this.description = description;
		this.playedTime = playedTime;
	}
}

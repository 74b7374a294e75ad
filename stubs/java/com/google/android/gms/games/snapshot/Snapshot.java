package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games' Snapshot: a named saved game, its contents and metadata. */
public class Snapshot {
	final String name;
	final SnapshotContents contents;
	final SnapshotMetadata metadata;

	Snapshot( String name, byte[] data, SnapshotMetadata metadata ) {
		this.name = name;
		this.contents = new SnapshotContents( data );
		this.metadata = metadata;
	}

	public SnapshotContents getSnapshotContents() { return contents; }

	public SnapshotMetadata getMetadata() { return metadata; }
}

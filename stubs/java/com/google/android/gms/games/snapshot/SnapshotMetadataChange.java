package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games' SnapshotMetadataChange: the metadata a commit gives a snapshot. */
public class SnapshotMetadataChange {
	final SnapshotMetadata metadata;

	SnapshotMetadataChange( SnapshotMetadata metadata ) { this.metadata = metadata; }

	public static class Builder {
		private String description;
		private long playedTime;

		public Builder fromMetadata( SnapshotMetadata metadata ) {
			description = metadata.description;
			playedTime = metadata.playedTime;
			return this;
		}

		public Builder setDescription( String description ) { this.description = description; return this; }

		public Builder setPlayedTimeMillis( long playedTimeMillis ) { playedTime = playedTimeMillis; return this; }

		/**
		 * Unset fields become null or 0 on commit, while Play Games keeps their old values.
		 */
		public SnapshotMetadataChange build() { return new SnapshotMetadataChange( new SnapshotMetadata( description, playedTime ) ); }
	}
}

package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

/**
 * Stand-in for Play Games' saved games, kept by the client's server by name: open gives a copy
 * (a new empty one when asked to create, else status 4000 when missing), commitAndClose stores it.
 */
public class Snapshots {
	public static class OpenSnapshotResult {
		private final Status status;
		private final Snapshot snapshot;

		OpenSnapshotResult( Status status, Snapshot snapshot ) {
			this.status = status;
			this.snapshot = snapshot;
		}

		public Status getStatus() { return status; }

		public Snapshot getSnapshot() { return snapshot; }
	}

	public static class CommitSnapshotResult {
		public Status getStatus() { return new Status( GamesStatusCodes.STATUS_OK ); }
	}

	public PendingResult<OpenSnapshotResult> open( GoogleApiClient client, String fileName, boolean createIfNotFound ) {
		Snapshot saved = client.snapshots.get( fileName );
		if( saved == null && !createIfNotFound ) return new PendingResult<>( new OpenSnapshotResult( new Status( GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND ), null ) );
		// A created snapshot is stored only at commit, and no open gives the conflict status,
		// unlike Play Games.
		Snapshot open = ( saved == null ) ? new Snapshot( fileName, new byte[0], new SnapshotMetadata( null, 0 ) ) : new Snapshot( fileName, saved.contents.data, saved.metadata );
		return new PendingResult<>( new OpenSnapshotResult( new Status( GamesStatusCodes.STATUS_OK ), open ) );
	}

	public PendingResult<CommitSnapshotResult> commitAndClose( GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change ) {
		client.snapshots.put( snapshot.name, new Snapshot( snapshot.name, snapshot.contents.data, change.metadata ) );
		return new PendingResult<>( new CommitSnapshotResult() );
	}
}

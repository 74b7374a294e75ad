package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play Games' Players: the signed-in player, and the invitable players the client's server holds. */
public class Players {
	public static class LoadPlayersResult {
		private final List<Player> players;

		LoadPlayersResult( List<Player> players ) { this.players = players; }

		public Status getStatus() { return new Status( GamesStatusCodes.STATUS_OK ); }

		public List<Player> getPlayers() { return players; }
	}

	public Player getCurrentPlayer( GoogleApiClient client ) { return client.player; }

	/**
	 * forceReload is ignored here, and only the first pageSize players are given.
	 */
	public PendingResult<LoadPlayersResult> loadInvitablePlayers( GoogleApiClient client, int pageSize, boolean forceReload ) {
		List<Player> all = client.invitablePlayers;
		return new PendingResult<>( new LoadPlayersResult( new ArrayList<>( all.subList( 0, Math.min( pageSize, all.size() ) ) ) ) );
	}
}

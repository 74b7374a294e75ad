package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * Stand-in for Play Games' entry point: its services, working on what the client's server holds.
 * The games' own screens are intents with the stand-in's actions, started by the caller.
 */
public class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();
	public static final Players Players = new Players();
	public static final Snapshots Snapshots = new Snapshots();
	public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

	/**
	 * Always answers OK and leaves the client connected, while Play Games signs the player out.
	 */
	public static PendingResult<Status> signOut( GoogleApiClient client ) { return new PendingResult<>( new Status( GamesStatusCodes.STATUS_OK ) ); }

	public static class Achievements {
		public static Intent getAchievementsIntent( GoogleApiClient client ) { return new Intent( "games.SHOW_ACHIEVEMENTS" ); }

		public static void setSteps( GoogleApiClient client, String id, int numSteps ) { client.achievementSteps.merge( id, numSteps, Math::max ); }

		public static void unlock( GoogleApiClient client, String id ) { client.unlockedAchievements.add( id ); }
	}

	public static class Leaderboards {
		public static Intent getAllLeaderboardsIntent( GoogleApiClient client ) { return new Intent( "games.SHOW_LEADERBOARDS" ); }

		public static Intent getLeaderboardIntent( GoogleApiClient client, String id ) { return getAllLeaderboardsIntent( client ).putExtra( "leaderboardId", id ); }

		/**
		 * Keeps the last score sent, even a lower one, while Play Games keeps the player's best.
		 */
		public static void submitScore( GoogleApiClient client, String id, long score ) { client.scores.put( id, score ); }
	}

	public static class Invitations {
		public static Intent getInvitationInboxIntent( GoogleApiClient client ) { return new Intent( "games.SHOW_INVITATIONS" ); }

		public static void registerInvitationListener( GoogleApiClient client, OnInvitationReceivedListener listener ) { client.invitationListener = listener; }
	}
}

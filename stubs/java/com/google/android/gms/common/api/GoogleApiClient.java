package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.appstate.AppState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.snapshot.Snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Play services' GoogleApiClient and, behind it, the sign-in service and the games
 * server, which can't be had here. connect() signs in one local player and calls back on the main
 * thread. What the server keeps for the game is held in the public fields below: tests add
 * invitable players and app-state keys there, set a failure for the next connect, and read what
 * the game stored and sent.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected( Bundle connectionHint );
		void onConnectionSuspended( int cause );
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed( ConnectionResult result );
	}

	public static class Builder {
		private final GoogleApiClient client = new GoogleApiClient();

		public Builder( Context context ) {}

		/**
		 * The API is ignored in this stub, unlike Play services, which enables only the APIs added
		 * to the builder.
		 */
		public Builder addApi( Api api ) { return this; }

		public Builder addScope( Scope scope ) { return this; }

		public Builder addConnectionCallbacks( ConnectionCallbacks callbacks ) { client.callbacks.add( callbacks ); return this; }

		/**
		 * Only the last listener is kept in this stub, unlike Play services, which keeps every
		 * listener added.
		 */
		public Builder addOnConnectionFailedListener( OnConnectionFailedListener listener ) { client.failedListener = listener; return this; }

		public GoogleApiClient build() { return client; }
	}

	public final Player player = new Player( "g1001", "Local Player" );
	public final List<Player> invitablePlayers = new ArrayList<>();
	public final List<AppState> appStates = new ArrayList<>();
	public final Map<String, Snapshot> snapshots = new ConcurrentHashMap<>();
	public final Map<String, Integer> achievementSteps = new HashMap<>();
	public final Set<String> unlockedAchievements = new HashSet<>();
	public final Map<String, Long> scores = new HashMap<>();
	public final Map<String, Room> rooms = new LinkedHashMap<>();
	public OnInvitationReceivedListener invitationListener;
	/** When set, the next connect fails with it. */
	public ConnectionResult failure;

	private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
	private OnConnectionFailedListener failedListener;
	private boolean connecting, connected;

	public void connect() {
		if( connecting || connected ) return;
		connecting = true;
		new Handler( Looper.getMainLooper() ).post( () -> {
			if( !connecting ) return;
			connecting = false;
			ConnectionResult result = failure;
			failure = null;
			if( result != null ) {
				failedListener.onConnectionFailed( result );
				return;
			}
			connected = true;
			for( ConnectionCallbacks c : new ArrayList<>( callbacks ) ) c.onConnected( null );
		} );
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnecting() { return connecting; }

	public boolean isConnected() { return connected; }

	public void registerConnectionCallbacks( ConnectionCallbacks listener ) { callbacks.add( listener ); }

	public void unregisterConnectionCallbacks( ConnectionCallbacks listener ) { callbacks.remove( listener ); }
}

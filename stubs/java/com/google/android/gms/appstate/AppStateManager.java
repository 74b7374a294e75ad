/*
 * list answers at once with success and a copy of the client's appStates, unlike Play services,
 * which asks its server.
 */
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

/** Stand-in for Play services' legacy cloud storage: up to 4 keys, listed from what the client's server holds. */
public class AppStateManager {
	public static final Api API = new Api();
	public static final Scope SCOPE_APP_STATE = new Scope();

	public static class StateListResult {
		private final AppStateBuffer buffer;

		StateListResult( AppStateBuffer buffer ) { this.buffer = buffer; }

		public Status getStatus() { return new Status( 0 ); }

		public AppStateBuffer getStateBuffer() { return buffer; }
	}

	public static int getMaxNumKeys( GoogleApiClient client ) { return 4; }

	public static PendingResult<StateListResult> list( GoogleApiClient client ) {
		return new PendingResult<>( new StateListResult( new AppStateBuffer( new ArrayList<>( client.appStates ) ) ) );
	}
}

package com.google.android.gms.appstate;

import java.util.List;

/** Stand-in for Play services' AppStateBuffer: the app-state keys a list call found. */
public class AppStateBuffer {
	private final List<AppState> states;

	AppStateBuffer( List<AppState> states ) { this.states = states; }

	public int getCount() { return states.size(); }

	public AppState get( int i ) { return states.get( i ); }
}

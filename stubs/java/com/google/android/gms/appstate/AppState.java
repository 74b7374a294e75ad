package com.google.android.gms.appstate;

/** Stand-in for Play services' AppState: one key of the legacy cloud storage and its data. */
public class AppState {
	private final int key;
	private final byte[] localData;

	public AppState( int key, byte[] localData ) {
		this.key = key;
		this.localData = localData;
	}

	public int getKey() { return key; }

	public byte[] getLocalData() { return localData; }
}

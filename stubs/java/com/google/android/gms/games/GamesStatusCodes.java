package com.google.android.gms.games;

/** Stand-in for Play Games' status codes: the ones the stand-in gives and the ones the code names. */
public class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
}

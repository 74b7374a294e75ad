package com.google.android.gms.common.api;

/** Stand-in for Play services' Status: a call's status code (0 or less is success); it carries no message. */
public class Status {
	private final int statusCode;

	public Status( int statusCode ) { this.statusCode = statusCode; }

	public boolean isSuccess() { return statusCode <= 0; }

	public int getStatusCode() { return statusCode; }

	public String getStatusMessage() { return null; }
}

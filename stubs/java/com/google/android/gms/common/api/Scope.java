package com.google.android.gms.common.api;

/** Stand-in for Play services' Scope: one permission a client asks the player for. */
public class Scope {
}

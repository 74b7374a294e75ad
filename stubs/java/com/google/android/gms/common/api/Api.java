package com.google.android.gms.common.api;

/** Stand-in for Play services' Api: names one service a client is built with. */
public class Api {
}

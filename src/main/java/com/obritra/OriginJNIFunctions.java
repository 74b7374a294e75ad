/*
 * Declares the static native entry points the Java side uses to hand events to native game code.
 * These cover startup and restart, invites, player and room state, match data and match end, cloud
 * data, and interstitial and rewarded-video callbacks. They also cover purchases and products,
 * network request events, text input, friends lists and vibration support. Each body lives in
 * native code, so the native library must be loaded before any of these is called.
 */
package com.obritra;

public class OriginJNIFunctions {
	public static native void originStart();
	public static native void originRestart();

    public static native void originOnReceivedInvite( String fromName, int firstByteCode );
	
	public static native void originLocalPlayerChangedState( String name, String number, int stateCode );
	
	public static native void originPlayerChangedState( String number, int stateCode );
	
	/**
	 * Delivers one packet received from another player, identified by number.
	 */
	public static native void originOnMatchDataReceived( String fromNumber, byte[] packetData );

    public static native void originOnCloudData( byte[] packetData );

    public static native void originOnCloudEvent( int stateCode );

    public static native void originChartboostDidCacheInterstitial( String location );

    public static native void originChartboostDidDismissInterstitial( String location );

    public static native void originChartboostDidFailToLoadInterstitial( String location, int error );

    public static native void originChartboostShouldDisplayInterstitial( String location );

    public static native void originChartboostDidCacheRewardedVideo( String location );

    public static native void originChartboostDidFailToLoadRewardedVideo( String location, int error );

    public static native void originChartboostShouldDisplayRewardedVideo( String location );

    public static native void originChartboostDidCloseRewardedVideo( String location );

    public static native void originChartboostDidCompleteRewardedVideo( String location, int reward );
	
	public static native void originOnMatchEnd( int stateCode );

    public static native void originOnMatchMakingError( String message );

    public static native void originLogOutPlayer();

    public static native void originOnPurchaseResult( int resultCode, String extraMessage, String sig );

    public static native void originAddAvailableProduct( String sku, String priceText, String priceAmount, String priceCurrency );

    /**
     * Networking's progress, error and success reports reach the native side through this
     * signature's counters.
     */
    public static native void originOnRequestEvent( int requestId, int stateCode, byte[] resultData, int resultDataLength, int sentBytes, int totalBytesToSend, int loadedBytes, int totalBytesToLoad );

    public static native void originReceiveInputText( String s );

    public static native void originSyncFriendsList( String[] ids, String[] names );

    public static native void originSyncLocalPlayer( String id, String name );

    public static native void originOnRoomConnected( String[] ids, String[] names, String[] states );

    public static native void originSetHasVibrate( boolean doesHave );
}

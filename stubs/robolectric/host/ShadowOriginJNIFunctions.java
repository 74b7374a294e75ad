/*
 * Each native entry point of OriginJNIFunctions is replaced by a recorder, so no call reaches
 * native code; calls are kept in calls and printed, and callsTo and last read them back.
 */
package host;

import com.obritra.OriginJNIFunctions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game library "origingame" (C++, not here and not rebuilt): every native
 * method of OriginJNIFunctions records its call with the arguments, where tests read them, and
 * prints one line a call.
 */
@Implements(OriginJNIFunctions.class)
public class ShadowOriginJNIFunctions {
	/** Each call as its method name followed by its arguments. */
	public static final List<Object[]> calls = Collections.synchronizedList( new ArrayList<Object[]>() );

	/** The arguments of every call made to the named method, oldest first. */
	public static List<Object[]> callsTo( String name ) {
		List<Object[]> found = new ArrayList<>();
		synchronized( calls ) {
			for( Object[] call : calls ) {
				if( call[0].equals( name ) ) { found.add( Arrays.copyOfRange( call, 1, call.length ) ); }
			}
		}
		return found;
	}

	/** The arguments of the latest call to the named method, or null when there was none. */
	public static Object[] last( String name ) {
		List<Object[]> found = callsTo( name );
		return found.isEmpty() ? null : found.get( found.size() - 1 );
	}

	/** Forgets the calls so far (the sandbox keeps them from one test to the next). */
	public static void reset() { calls.clear(); }

	/**
	 * Unlike the native methods, which hand their arguments to native code, these only store and
	 * print them; a byte array prints as its length.
	 */
	private static void record( String name, Object... args ) {
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy( args, 0, call, 1, args.length );
		calls.add( call );
		StringBuilder line = new StringBuilder( "engine <- " ).append( name ).append( "(" );
		for( int i = 0; i < args.length; ++i ) {
			Object a = args[i];
			line.append( i == 0 ? " " : ", " );
			line.append( a instanceof byte[] ? ( ((byte[]) a).length + " bytes" ) : a instanceof Object[] ? Arrays.toString( (Object[]) a ) : String.valueOf( a ) );
		}
		System.out.println( line.append( args.length > 0 ? " )" : ")" ) );
	}

	@Implementation
	protected static void originStart() { record( "originStart" ); }

	@Implementation
	protected static void originRestart() { record( "originRestart" ); }

	@Implementation
	protected static void originOnReceivedInvite( String fromName, int firstByteCode ) { record( "originOnReceivedInvite", fromName, firstByteCode ); }

	@Implementation
	protected static void originLocalPlayerChangedState( String name, String number, int stateCode ) { record( "originLocalPlayerChangedState", name, number, stateCode ); }

	@Implementation
	protected static void originPlayerChangedState( String number, int stateCode ) { record( "originPlayerChangedState", number, stateCode ); }

	@Implementation
	protected static void originOnMatchDataReceived( String fromNumber, byte[] packetData ) { record( "originOnMatchDataReceived", fromNumber, packetData ); }

	@Implementation
	protected static void originOnCloudData( byte[] packetData ) { record( "originOnCloudData", packetData ); }

	@Implementation
	protected static void originOnCloudEvent( int stateCode ) { record( "originOnCloudEvent", stateCode ); }

	@Implementation
	protected static void originChartboostDidCacheInterstitial( String location ) { record( "originChartboostDidCacheInterstitial", location ); }

	@Implementation
	protected static void originChartboostDidDismissInterstitial( String location ) { record( "originChartboostDidDismissInterstitial", location ); }

	@Implementation
	protected static void originChartboostDidFailToLoadInterstitial( String location, int error ) { record( "originChartboostDidFailToLoadInterstitial", location, error ); }

	@Implementation
	protected static void originChartboostShouldDisplayInterstitial( String location ) { record( "originChartboostShouldDisplayInterstitial", location ); }

	@Implementation
	protected static void originChartboostDidCacheRewardedVideo( String location ) { record( "originChartboostDidCacheRewardedVideo", location ); }

	@Implementation
	protected static void originChartboostDidFailToLoadRewardedVideo( String location, int error ) { record( "originChartboostDidFailToLoadRewardedVideo", location, error ); }

	@Implementation
	protected static void originChartboostShouldDisplayRewardedVideo( String location ) { record( "originChartboostShouldDisplayRewardedVideo", location ); }

	@Implementation
	protected static void originChartboostDidCloseRewardedVideo( String location ) { record( "originChartboostDidCloseRewardedVideo", location ); }

	@Implementation
	protected static void originChartboostDidCompleteRewardedVideo( String location, int reward ) { record( "originChartboostDidCompleteRewardedVideo", location, reward ); }

	@Implementation
	protected static void originOnMatchEnd( int stateCode ) { record( "originOnMatchEnd", stateCode ); }

	@Implementation
	protected static void originOnMatchMakingError( String message ) { record( "originOnMatchMakingError", message ); }

	@Implementation
	protected static void originLogOutPlayer() { record( "originLogOutPlayer" ); }

	@Implementation
	protected static void originOnPurchaseResult( int resultCode, String extraMessage, String sig ) { record( "originOnPurchaseResult", resultCode, extraMessage, sig ); }

	@Implementation
	protected static void originAddAvailableProduct( String sku, String priceText, String priceAmount, String priceCurrency ) { record( "originAddAvailableProduct", sku, priceText, priceAmount, priceCurrency ); }

	@Implementation
	protected static void originOnRequestEvent( int requestId, int stateCode, byte[] resultData, int resultDataLength, int sentBytes, int totalBytesToSend, int loadedBytes, int totalBytesToLoad ) { record( "originOnRequestEvent", requestId, stateCode, resultData, resultDataLength, sentBytes, totalBytesToSend, loadedBytes, totalBytesToLoad ); }

	@Implementation
	protected static void originReceiveInputText( String s ) { record( "originReceiveInputText", s ); }

	@Implementation
	protected static void originSyncFriendsList( String[] ids, String[] names ) { record( "originSyncFriendsList", ids, names ); }

	@Implementation
	protected static void originSyncLocalPlayer( String id, String name ) { record( "originSyncLocalPlayer", id, name ); }

	@Implementation
	protected static void originOnRoomConnected( String[] ids, String[] names, String[] states ) { record( "originOnRoomConnected", ids, names, states ); }

	@Implementation
	protected static void originSetHasVibrate( boolean doesHave ) { record( "originSetHasVibrate", doesHave ); }
}

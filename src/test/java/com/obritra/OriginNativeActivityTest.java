/*
 * Calls the engine-facing statics of OriginNativeActivity and checks their effects through
 * Robolectric shadows and through the engine callbacks recorded by engine(name). The areas covered
 * are launch and expansion downloads, the permission dialog, text input, vibration, device
 * queries, links, message dialogs, HTTP requests and lifecycle. Posted work only runs at idle(),
 * so asserts follow it. Network requests finish on other threads, so awaitRequestEvent polls until
 * the engine has seen the event.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

public class OriginNativeActivityTest extends ActivityTestCase {

	/** The starts of the downloader service (bindService's intents are listed among the starts too). */
	private int downloadStarts() {
		int n = 0;
		// Only intents with the downloader's pending-intent extra are counted, which leaves out
		// bindService intents.
		for( Intent i : shadowOf( app ).getAllStartedServices() ) { if( i.hasExtra( DownloaderClientMarshaller.EXTRA_PENDING_INTENT ) ) n++; }
		return n;
	}

	/**
	 * String.valueOf turns a missing message into "null", so contains() cannot throw.
	 */
	private static String message( AlertDialog dialog ) { return String.valueOf( shadowOf( dialog ).getMessage() ); }

	@Test
	public void launchingTheTvActivityTellsTheEngineAndFetchesTheFiles() {
		// Granting storage up front lets the launch skip the permission dialog and go straight to
		// the expansion downloads.
		shadowOf( app ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		Robolectric.buildActivity( OriginNativeActivityTV.class ).setup();
		idle();

		assertTrue( OriginNativeActivity.nativeActivity instanceof OriginNativeActivityTV );
		assertEquals( 1, engine( "originSetHasVibrate" ).size() );
		assertEquals( 1, downloadStarts() );
	}

	@Test
	public void permissionsFlowFromDialogToLaunch() throws Exception {
		// Clearing requiredPermissionsStarted through reflection makes this launch begin the
		// required-permission flow.
		Field started = FMPermissionHelper.class.getDeclaredField( "requiredPermissionsStarted" );
		started.setAccessible( true );
		started.set( null, false );
		// With the rationale flag set for storage write, the launch shows the explaining dialog
		// before asking.
		shadowOf( app.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE, true );
		launchAsIs();

		String text = message( OriginNativeActivity.permissionDialog );
		assertTrue( OriginNativeActivity.permissionDialog.isShowing() );
		assertTrue( text.contains( "storage (REQUIRED)" ) && text.contains( "contacts (optional)" ) && text.contains( "phone (optional)" ) );
		assertFalse( text.contains( "App Info" ) );

		OriginNativeActivity.permissionDialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		idle();
		// The dialog's positive button asks for four permissions under request code 1.
		String[] asked = shadowOf( activity ).getLastRequestedPermission().requestedPermissions;
		assertEquals( 1, shadowOf( activity ).getLastRequestedPermission().requestCode );
		assertEquals( 4, asked.length );

		// denied, and storage's read won't be asked again: the dialog comes back with the App Info note
		int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
		activity.onRequestPermissionsResult( 1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS }, new int[] { denied, granted } );
		idle();
		assertTrue( message( OriginNativeActivity.permissionDialog ).contains( "NOTE: you can enable the required permissions manually via 'App Info'" ) );
		// A denial that can still be asked again brings the dialog back without the App Info note.
		activity.onRequestPermissionsResult( 1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { denied } );
		idle();
		assertFalse( message( OriginNativeActivity.permissionDialog ).contains( "App Info" ) );

		// all required granted: the launch goes on to the expansion files, once
		String[] storage = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// The same grant arrives twice but must start the downloads only once.
		activity.onRequestPermissionsResult( 1, storage, new int[] { granted, granted } );
		activity.onRequestPermissionsResult( 1, storage, new int[] { granted, granted } );
		idle();
		assertEquals( 1, downloadStarts() );
	}

	@Test
	public void textInputGivesTheTextOrNothing() {
		launch();
		OriginNativeActivity.showKeyboard( "Name", "Your name?", "hint", "Bob", 10 );
		AlertDialog dialog = OriginNativeActivity.mTextInputDialog;
		assertTrue( dialog.isShowing() );
		assertEquals( "Name", shadowOf( dialog ).getTitle() );
		assertEquals( "Your name?", message( dialog ) );
		assertEquals( "Bob", OriginNativeActivity.mTextInputWidget.getText().toString() );

		// The typed text is added to the prefill, so the engine gets "Bobby".
		OriginNativeActivity.mTextInputWidget.append( "by" );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		idle();
		OriginNativeActivity.showKeyboard( "", "", "", "Al", 10 );
		// The keyboard's Done action submits the text, like the positive button does.
		OriginNativeActivity.mTextInputWidget.onEditorAction( EditorInfo.IME_ACTION_DONE );
		OriginNativeActivity.showKeyboard( "", "", "", "Cy", 10 );
		// The negative button sends an empty string, so each of the three dialogs produces exactly
		// one reply.
		dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
		idle();

		List<Object[]> texts = engine( "originReceiveInputText" );
		assertEquals( 3, texts.size() );
		assertArrayEquals( new Object[] { "Bobby" }, texts.get( 0 ) );
		assertArrayEquals( new Object[] { "Al" }, texts.get( 1 ) );
		assertArrayEquals( new Object[] { "" }, texts.get( 2 ) );
	}

	@Test
	public void vibratesOnlyWhereTheDeviceHasAVibrator() {
		Vibrator vibrator = (Vibrator) app.getSystemService( Context.VIBRATOR_SERVICE );
		shadowOf( vibrator ).setHasVibrator( false );
		launch();
		// Whether the device can vibrate is sent once at launch.
		assertArrayEquals( new Object[] { false }, engine( "originSetHasVibrate" ).get( 0 ) );
		OriginNativeActivity.vibrate();
		assertFalse( shadowOf( vibrator ).isVibrating() );

		shadowOf( vibrator ).setHasVibrator( true );
		// The activity is launched again so it reads the new hasVibrator value; the vibration
		// lasts 150 ms.
		launch();
		OriginNativeActivity.vibrate();
		assertTrue( shadowOf( vibrator ).isVibrating() );
		assertEquals( 150, shadowOf( vibrator ).getMilliseconds() );
	}

	@Test
	public void queriesDescribeTheAppAndDevice() {
		launch();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE );

		// Without mounted external storage the internal files directory is used; either way the
		// path ends with "/".
		assertEquals( activity.getFilesDir().getAbsolutePath() + "/", OriginNativeActivity.getResourceDir() );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		assertEquals( activity.getExternalFilesDir( null ).getAbsolutePath() + "/", OriginNativeActivity.getResourceDir() );
		android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
		// The memory is given in bytes; 2048 × 1024 × 1024 divided by 1048576 gives the 2048 MiB
		// that getRAM reports.
		memory.totalMem = 2048L * 1024 * 1024;
		shadowOf( (android.app.ActivityManager) activity.getSystemService( Context.ACTIVITY_SERVICE ) ).setMemoryInfo( memory );
		assertEquals( 2048, OriginNativeActivity.getRAM() );
		assertEquals( "Adventure Company", OriginNativeActivity.getAppName() );
		assertEquals( "com.obritra.adventurecompany", OriginNativeActivity.getAppId() );
		assertEquals( "1.00.03.4", OriginNativeActivity.getAppVersion() );
		assertEquals( android.os.Build.VERSION.RELEASE, OriginNativeActivity.getOSVersion() );
		assertTrue( OriginNativeActivity.getMachineName().endsWith( " " + android.os.Build.MODEL ) );
		assertEquals( android.provider.Settings.Secure.getString( activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID ), OriginNativeActivity.getUniqueId() );
		assertEquals( 0, OriginNativeActivity.getGameControllerIds().length );
		assertFalse( OriginNativeActivity.isTablet() );
		assertEquals( Configuration.ORIENTATION_PORTRAIT, activity.getDeviceDefaultOrientation() );
		assertEquals( cm.getActiveNetworkInfo().isConnected(), OriginNativeActivity.isNetworkAvailable() );
		// With no active network, both queries are false. Wifi counts only once a connected
		// TYPE_WIFI info is present.
		shadowOf( cm ).setActiveNetworkInfo( null );
		assertFalse( OriginNativeActivity.isNetworkAvailable() );
		assertFalse( OriginNativeActivity.isWifiAvailable() );
		shadowOf( cm ).setNetworkInfo( ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED ) );
		assertTrue( OriginNativeActivity.isWifiAvailable() );
		// The cloud date is in seconds and must match the clock to within 2.
		assertEquals( System.currentTimeMillis() / 1000.0, OriginNativeActivity.getCloudDate(), 2 );
		long localJan2 = 97440000L; // 1970-01-02 03:04 where the test runs
		// Subtracting the default zone's offset gives the instant whose local time is the one in
		// the comment above, so the expected text holds in any zone.
		assertEquals( "1/02 at 3:04 AM", OriginNativeActivity.getCloudDateString( ( localJan2 - java.util.TimeZone.getDefault().getOffset( localJan2 ) ) / 1000.0 ) );
	}

	@Test
	public void linksOpenTheStoreOrTheWebPage() {
		launch();
		OriginNativeActivity.launchURL( "https://example.org/news" );
		assertEquals( "https://example.org/news", shadowOf( activity ).getNextStartedActivity().getDataString() );

		// With checkActivities on, starting an intent that no activity resolves fails. Only the
		// web page resolves here, so the store link falls back to the http page.
		shadowOf( app ).checkActivities( true );
		Intent web = new Intent( Intent.ACTION_VIEW, android.net.Uri.parse( "http://play.google.com/store/apps/details?id=com.x" ) );
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( web, browser );
		OriginNativeActivity.showAppInAppStore( "com.x" );
		assertEquals( web.getDataString(), shadowOf( activity ).getNextStartedActivity().getDataString() );

		Intent market = new Intent( Intent.ACTION_VIEW, android.net.Uri.parse( "market://details?id=com.x" ) );
		// Once the market intent resolves too, it is chosen over the web page.
		shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( market, browser );
		OriginNativeActivity.showAppInAppStore( "com.x" );
		assertEquals( market.getDataString(), shadowOf( activity ).getNextStartedActivity().getDataString() );
	}

	@Test
	public void messagesShowTheirText() {
		launch();
		OriginNativeActivity.showToast( "hello", true );
		OriginNativeActivity.showObbMessage( "Connecting..." );
		OriginNativeActivity.showObbTryAgainMessage( "Paused" );
		OriginNativeActivity.showPermissionDialog( "please" );
		idle();
		assertEquals( "hello", ShadowToast.getTextOfLatestToast() );
		assertEquals( "Connecting...", message( OriginNativeActivity.obbDialog ) );
		assertEquals( "Paused", message( OriginNativeActivity.obbTryAgainDialog ) );
		assertEquals( "please", message( OriginNativeActivity.permissionDialog ) );
		// Both dialogs must be showing, not just built.
		assertTrue( OriginNativeActivity.obbTryAgainDialog.isShowing() && OriginNativeActivity.permissionDialog.isShowing() );
	}

	@Test
	public void networkRequestPostsAndReportsTheResponse() throws Exception {
		launch();
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		final String[] seen = new String[2];
		server.createContext( "/api", exchange -> {
			seen[0] = exchange.getRequestHeaders().getFirst( "Content-Type" );
			seen[1] = new String( exchange.getRequestBody().readAllBytes(), "UTF-8" );
			// A 250-byte reply whose last byte is 7, so the test can see the whole body arrived.
			byte[] reply = new byte[250];
			reply[249] = 7;
			exchange.sendResponseHeaders( 200, reply.length );
			exchange.getResponseBody().write( reply );
			exchange.close();
		} );
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
			OriginNativeActivity.networkRequest( 5, url, "a=1&b=2".getBytes( "UTF-8" ), 7, false );
			Object[] done = awaitRequestEvent( 5, Networking.NETWORKING_SUCCESS );
			assertEquals( "application/x-www-form-urlencoded", seen[0] );
			assertEquals( "a=1&b=2", seen[1] );
			assertEquals( 7, ((byte[]) done[2])[249] );
			// Elements 3 to 7 of the success event, compared as the byte counts the engine
			// receives for this 250-byte reply.
			assertArrayEquals( new Object[] { 250, 0, 0, 250, 250 }, java.util.Arrays.copyOfRange( done, 3, 8 ) );
			assertNotNull( lastEvent( 5, Networking.NETWORKING_SEND_PROGRESS ) );
			assertNotNull( lastEvent( 5, Networking.NETWORKING_LOAD_PROGRESS ) );

			// With the last flag true, the boundary is taken from the body's "--...--" marker and
			// put into the Content-Type.
			OriginNativeActivity.networkRequest( 6, url, "--0xFMhTmLbOuNdArY--".getBytes( "UTF-8" ), 20, true );
			awaitRequestEvent( 6, Networking.NETWORKING_SUCCESS );
			assertEquals( "multipart/form-data; boundary=0xFMhTmLbOuNdArY", seen[0] );
		} finally {
			server.stop( 0 );
		}
		// Nothing listens on port 1, so the request ends with an error event carrying an empty
		// body and no success event.
		OriginNativeActivity.networkRequest( 7, "http://127.0.0.1:1/closed", new byte[1], 1, false );
		assertEquals( 0, ((byte[]) awaitRequestEvent( 7, Networking.NETWORKING_ERROR )[2]).length );
		assertNull( lastEvent( 7, Networking.NETWORKING_SUCCESS ) );
	}

	/**
	 * Scans the whole list, so the result is the latest matching event, or null if there is none.
	 */
	private static Object[] lastEvent( int requestId, int type ) {
		Object[] found = null;
		for( Object[] e : engine( "originOnRequestEvent" ) ) {
			if( e[0].equals( requestId ) && e[1].equals( type ) ) { found = e; }
		}
		return found;
	}

	private static Object[] awaitRequestEvent( int requestId, int type ) throws InterruptedException {
		// Polls up to 500 × 20 ms, about 10 s, idling each time so main-looper posts reach the
		// engine; it returns null if the event never came.
		for( int i = 0; i < 500 && lastEvent( requestId, type ) == null; ++i ) {
			idle();
			Thread.sleep( 20 );
		}
		idle();
		return lastEvent( requestId, type );
	}

	@Test
	public void lifecycleReachesTheEngineAndClosesItsParts() {
		launch();
		// Gaining focus must set the sticky immersive and hidden navigation flags on the decor
		// view.
		controller.windowFocusChanged( true );
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		assertEquals( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & ( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ) );

		// Stopping the activity reports a matchmaking error to the engine.
		controller.pause().stop();
		assertArrayEquals( new Object[] { "Please restart multiplayer." }, engine( "originOnMatchMakingError" ).get( 0 ) );
		// Restarting the activity calls originRestart once.
		controller.restart().resume();
		assertEquals( 1, engine( "originRestart" ).size() );

		activity.onBackPressed();
		assertTrue( activity.isFinishing() );
		// Destroying the activity clears the static dialogs and unbinds the billing service
		// connection.
		controller.pause().stop().destroy();
		assertNull( OriginNativeActivity.obbDialog );
		assertNull( OriginNativeActivity.permissionDialog );
		assertTrue( shadowOf( app ).getUnboundServiceConnections().contains( OriginNativeActivity.mServiceConn ) );
	}
}

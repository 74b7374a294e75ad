/*
 * Runs the Play Games code through the static engine calls on OriginNativeActivity and through the
 * Play services callbacks, then checks two things: the engine callbacks recorded by engine(name),
 * and the state the activity's GoogleApiClient kept (rooms, scores, achievements, listeners). Each
 * test starts with launchSignedOut or signIn, which keeps that client in a field for the later
 * steps. Work the code posts to the main looper only runs when idle() is called, so asserts come
 * after idle. Cloud saves run on AsyncTask's serial executor, so finishSaves queues an empty task
 * behind them and waits for it.
 */
package com.obritra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.appstate.AppState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;

import host.ShadowOriginJNIFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Play Games jobs from the engine's calls and Android's callbacks, against the Play services stand-in. */
public class GooglePlayGamesTest extends ActivityTestCase {
	/**
	 * Empty invitee list, so automatch fills every seat by auto-matching.
	 */
	private static final String[] NONE = {};
	/**
	 * Set by launchSignedOut; every helper and assertion reads it, so launchSignedOut or signIn
	 * must come first in a test.
	 */
	private GoogleApiClient client;

	private GoogleApiClient launchSignedOut() {
		launch();
		// Assigns and returns the client in one step, so a test can chain setup onto it before
		// logging in.
		return client = activity.googleApi.googleApiClient;
	}

	private void signIn() {
		launchSignedOut();
		// The login is posted; idle runs it so the client is connected before the test goes on.
		OriginNativeActivity.googlePlayLogIn();
		idle();
	}

	/** Waits for the cloud saves queued so far (they run as AsyncTasks), then runs their results. */
	private static void finishSaves() throws Exception {
		// The serial executor runs tasks one at a time in order, so once this empty task
		// completes, every save queued before it has finished its background part; the 10 second
		// timeout turns a stuck save into a failure, and idle then delivers the saves' results on
		// the main looper.
		FutureTask<Void> after = new FutureTask<>( () -> null );
		AsyncTask.SERIAL_EXECUTOR.execute( after );
		after.get( 10, TimeUnit.SECONDS );
		idle();
	}

	private Room lastRoom() {
		// Treats the last value of the client's rooms map as the newest room; with no rooms the
		// index is -1 and this throws.
		Room[] rooms = client.rooms.values().toArray( new Room[0] );
		return rooms[rooms.length - 1];
	}

	/**
	 * Arguments of the most recent call to the named engine callback; if it was never called the
	 * index is -1 and this throws.
	 */
	private static List<Object> lastTo( String name ) { return Arrays.asList( engine( name ).get( engine( name ).size() - 1 ) ); }

	/**
	 * The event code passed in the latest originOnCloudEvent, which the cloud tests compare
	 * against.
	 */
	private static int cloudEvent() { return (Integer) lastTo( "originOnCloudEvent" ).get( 0 ); }

	@Test
	public void signsInTellsTheEngineAndSignsOut() {
		// The friend's name has accented letters; the friends list sent to the engine must carry
		// it with the accents removed.
		launchSignedOut().invitablePlayers.add( new Player( "g2", "Zoë Ångström" ) );
		OriginNativeActivity.googlePlayLogIn();
		idle();
		assertEquals( Arrays.asList( "g1001", "Local Player" ), lastTo( "originSyncLocalPlayer" ) );
		assertArrayEquals( new String[]{ "Zoe Angstrom" }, (String[]) lastTo( "originSyncFriendsList" ).get( 1 ) );
		assertSame( activity.googleApi, client.invitationListener );
		// Logging in also leaves oldCloud.dat in the resource directory.
		assertTrue( new java.io.File( OriginNativeActivity.getResourceDir() + "/oldCloud.dat" ).exists() );
		// Clearing the recorded calls first proves that syncLocalPlayer sends the player again,
		// not that the earlier record is still there.
		ShadowOriginJNIFunctions.reset();
		OriginNativeActivity.syncLocalPlayer();
		assertEquals( Arrays.asList( "g1001", "Local Player" ), lastTo( "originSyncLocalPlayer" ) );

		OriginNativeActivity.googlePlayLogOut();
		idle();
		// Both the client and the activity's own connected flag must be down after logout.
		assertFalse( client.isConnected() || activity.googleApi.connected );
	}

	@Test
	public void aFailedConnectionIsResolvedOrShowsTheError() {
		launchSignedOut();
		PendingIntent signInScreen = PendingIntent.getActivity( activity, 0, new Intent( "sign-in" ), PendingIntent.FLAG_IMMUTABLE );
		// A failed connection that carries a pending intent: authenticate must start that intent
		// for a result under request code 1002.
		client.failure = new ConnectionResult( 4, signInScreen );
		OriginNativeActivity.authenticate();
		idle();
		assertEquals( 1002, shadowOf( activity ).getLastIntentSenderRequest().requestCode );
		// An OK result under 1002 must leave the client and the activity both connected.
		activity.onActivityResult( 1002, Activity.RESULT_OK, null );
		idle();
		assertTrue( client.isConnected() && activity.googleApi.connected );

		OriginNativeActivity.googlePlayLogOut();
		idle();
		client.failure = new ConnectionResult( 4, signInScreen );
		OriginNativeActivity.googlePlayLogIn();
		idle();
		// A cancelled sign-in screen clears shouldBeLoggedIn.
		activity.onActivityResult( 1002, Activity.RESULT_CANCELED, null );
		assertFalse( activity.googleApi.shouldBeLoggedIn );

		// The dialog before the failure is kept so that assertNotSame proves a new dialog was
		// shown.
		Dialog before = ShadowDialog.getLatestDialog();
		// A failure with no pending intent cannot be resolved by a screen, so an error dialog is
		// shown and the client stays disconnected.
		client.failure = new ConnectionResult( 16, null );
		OriginNativeActivity.authenticate();
		idle();
		assertNotSame( before, ShadowDialog.getLatestDialog() );
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		assertFalse( client.isConnected() );
	}

	@Test
	public void showsAndReportsAchievementsAndScores() {
		launchSignedOut();
		// While signed out, the request only shows a toast and starts no screen.
		OriginNativeActivity.showLeaderboard( "" );
		idle();
		assertEquals( "You must be connected to Google Play Services to view leaderboards!", ShadowToast.getTextOfLatestToast() );

		signIn();
		OriginNativeActivity.showAchievements();
		// Achievements open under request code 1003 and leaderboards under 1004.
		assertEquals( 1003, shadowOf( activity ).getNextStartedActivityForResult().requestCode );
		for( String id : new String[]{ "", "lb1" } ) {
			OriginNativeActivity.showLeaderboard( id );
			ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
			assertEquals( 1004, started.requestCode );
			// An empty id opens all leaderboards, so no leaderboardId extra is set; any other id
			// is passed as the extra.
			assertEquals( id.isEmpty() ? null : id, started.intent.getStringExtra( "leaderboardId" ) );
		}
		// Steps are recorded for both achievements, but only the one at 100 is unlocked, so only
		// a2 is listed.
		OriginNativeActivity.reportAchievement( "a1", 40 );
		OriginNativeActivity.reportAchievement( "a2", 100 );
		// A score with an empty leaderboard id is not submitted, so scores holds only lb1=7.
		OriginNativeActivity.reportScore( "", 5 );
		OriginNativeActivity.reportScore( "lb1", 7 );
		// The TreeMap sorts the keys, so the string does not depend on the map's order.
		assertEquals( "{a1=40, a2=100}", new java.util.TreeMap<>( client.achievementSteps ).toString() );
		assertEquals( "[a2]", client.unlockedAchievements.toString() );
		assertEquals( "{lb1=7}", client.scores.toString() );
	}

	@Test
	public void savesToTheCloudAndLoadsItBack() throws Exception {
		signIn();
		OriginNativeActivity.saveToCloud( "save-1".getBytes(), true );
		// The save runs in the background; event 1 is only recorded after finishSaves.
		finishSaves();
		assertEquals( 1, cloudEvent() );
		// The load must hand back exactly the bytes saved above.
		OriginNativeActivity.loadFromCloud();
		idle();
		assertEquals( "save-1", new String( (byte[]) lastTo( "originOnCloudData" ).get( 0 ) ) );
	}

	@Test
	public void theCloudRefusesWhenSignedOutTooBigOrBusy() throws Exception {
		launchSignedOut();
		// While signed out, the save and the load are refused at once with events 2 and 5, with no
		// idle needed.
		OriginNativeActivity.saveToCloud( new byte[1], true );
		assertEquals( 2, cloudEvent() );
		OriginNativeActivity.loadFromCloud();
		assertEquals( 5, cloudEvent() );

		signIn();
		// 1048577 bytes is one byte over 1048576 (1 MiB) and is refused at once with event 7.
		OriginNativeActivity.saveToCloud( new byte[1048577], true );
		assertEquals( 7, cloudEvent() );
		// Blocking the serial executor keeps the next save in flight, so the save after it finds
		// one busy and gets event 6.
		CountDownLatch hold = new CountDownLatch( 1 );
		AsyncTask.SERIAL_EXECUTOR.execute( () -> { try { hold.await(); } catch( InterruptedException e ) {} } );
		OriginNativeActivity.saveToCloud( new byte[1], true );
		OriginNativeActivity.saveToCloud( new byte[1], true );
		assertEquals( 6, cloudEvent() );
		// Releasing the block lets the first save finish with event 1.
		hold.countDown();
		finishSaves();
		assertEquals( 1, cloudEvent() );
		// Two loads without idle in between: the second finds the first still pending and gets
		// event 6.
		OriginNativeActivity.loadFromCloud();
		OriginNativeActivity.loadFromCloud();
		assertEquals( 6, cloudEvent() );
	}

	@Test
	public void legacyKeysAreJoinedInKeyOrderWhenThereIsNoSnapshot() {
		launchSignedOut();
		// The keys are added in the order 1 then 0. With no snapshot, the load joins the values in
		// key order, giving "hello world".
		client.appStates.add( new AppState( 1, "world".getBytes() ) );
		client.appStates.add( new AppState( 0, "hello ".getBytes() ) );
		OriginNativeActivity.googlePlayLogIn();
		idle();
		OriginNativeActivity.loadFromCloud();
		idle();
		assertEquals( "hello world", new String( (byte[]) lastTo( "originOnCloudData" ).get( 0 ) ) );
	}

	@Test
	public void playsAnOnlineMatch() {
		signIn();
		OriginNativeActivity.automatch( NONE, 4, 4, 7 );
		idle();
		Room room = lastRoom();
		assertEquals( 7, room.config.getVariant() );
		// The match wants 3 opponents and only 1 is connected, so it still waits for more players.
		room.participants.put( "p_2", new Participant( "Bob", new Player( "g2", "Bob" ) ) );
		room.config.getRoomStatusUpdateListener().onPeersConnected( room, Arrays.asList( "p_2" ) );
		assertTrue( OriginNativeActivity.waitingForMoreMatchPlayers() );
		// These participants have no Player, and their player ids reach the engine as empty
		// strings.
		room.participants.put( "p_3", new Participant( "Ann", null ) );
		room.participants.put( "p_4", new Participant( "Cy", null ) );
		room.config.getRoomStatusUpdateListener().onPeersConnected( room, Arrays.asList( "p_3", "p_4" ) );
		assertFalse( OriginNativeActivity.waitingForMoreMatchPlayers() );
		// The latest state change is p_4's, with state 2.
		assertEquals( Arrays.asList( "p_4", 2 ), lastTo( "originPlayerChangedState" ) );
		room.config.getRoomUpdateListener().onRoomConnected( 0, room );
		// Once the room connects, the local player is sent again under its participant id, p_1.
		assertEquals( Arrays.asList( "p_1", "Local Player" ), lastTo( "originSyncLocalPlayer" ) );
		List<Object> connected = lastTo( "originOnRoomConnected" );
		assertArrayEquals( new String[]{ "p_2", "p_3", "p_4" }, (String[]) connected.get( 0 ) );
		assertArrayEquals( new String[]{ "Bob", "Ann", "Cy" }, (String[]) connected.get( 1 ) );
		assertArrayEquals( new String[]{ "g2", "", "" }, (String[]) connected.get( 2 ) );

		// room.sent records "id mode payload" for each message. A broadcast goes to every
		// participant except the local p_1, and a targeted send drops p_1 from its list; c and d
		// show this.
		OriginNativeActivity.sendMatchData( "a".getBytes(), true );
		OriginNativeActivity.sendMatchData( "b".getBytes(), false );
		OriginNativeActivity.sendMatchDataSpecific( "c".getBytes(), true, new String[]{ "p_1", "p_3" } );
		OriginNativeActivity.sendMatchDataSpecific( "d".getBytes(), false, new String[]{ "p_1", "p_2" } );
		assertEquals( Arrays.asList( "p_2 reliable a", "p_3 reliable a", "p_4 reliable a", "p_2 unreliable b", "p_3 unreliable b",
				"p_4 unreliable b", "p_3 reliable c", "p_2 unreliable d" ), room.sent );
		room.config.getMessageReceivedListener().onRealTimeMessageReceived( new RealTimeMessage( "p_3", "e".getBytes() ) );
		assertEquals( "p_3", lastTo( "originOnMatchDataReceived" ).get( 0 ) );
		// A disconnected peer is reported with state 1.
		room.config.getRoomStatusUpdateListener().onPeersDisconnected( room, Arrays.asList( "p_3" ) );
		assertEquals( Arrays.asList( "p_3", 1 ), lastTo( "originPlayerChangedState" ) );

		// A leave the engine asked for does not call originOnMatchEnd back to the engine.
		OriginNativeActivity.endMatch();
		idle();
		assertTrue( engine( "originOnMatchEnd" ).isEmpty() );
		assertFalse( activity.googleApi.hasMatch() );
	}

	@Test
	public void aMatchGoesOnThroughASuspendedConnection() {
		signIn();
		OriginNativeActivity.automatch( NONE, 2, 2, 1 );
		idle();
		Room room = lastRoom();
		room.participants.put( "p_2", new Participant( "Bob", new Player( "g2", "Bob" ) ) );
		// A suspended connection logs the engine's player out once, but the room's callbacks still
		// reach the engine and data is still sent.
		activity.googleApi.onConnectionSuspended( 1 );
		assertEquals( 1, engine( "originLogOutPlayer" ).size() );
		room.config.getRoomUpdateListener().onRoomConnected( 0, room );
		assertArrayEquals( new String[]{ "p_2" }, (String[]) lastTo( "originOnRoomConnected" ).get( 0 ) );
		OriginNativeActivity.sendMatchData( "a".getBytes(), true );
		assertEquals( Arrays.asList( "p_2 reliable a" ), room.sent );
	}

	@Test
	public void anInvitationOpensTheInboxAndIsJoinedAfterLeavingTheRoom() {
		signIn();
		Invitation invitation = new Invitation( "inv1", 5 );
		// An invitation opens the inbox under request code 1005. The OK result carrying it tells
		// the engine the invitation id and the variant, 5.
		client.invitationListener.onInvitationReceived( invitation );
		idle();
		assertEquals( 1005, shadowOf( activity ).getNextStartedActivityForResult().requestCode );
		activity.onActivityResult( 1005, Activity.RESULT_OK, new Intent().putExtra( "invitation", invitation ) );
		assertEquals( Arrays.asList( "inv1", 5 ), lastTo( "originOnReceivedInvite" ) );

		// A room is already open, so joining must leave it and create a second room for the
		// invitation, and that asked-for leave reports no match end.
		OriginNativeActivity.automatch( NONE, 2, 2, 1 );
		idle();
		OriginNativeActivity.joinInvitationMatch( "inv1" );
		idle();
		assertEquals( 2, client.rooms.size() );
		assertEquals( "inv1", lastRoom().config.getInvitationId() );
		assertTrue( engine( "originOnMatchEnd" ).isEmpty() );
	}

	/** Each case asks for a match after the last one is left; expects { min, max } opponents to auto-match, or none. */
	@Test
	public void automatchClampsPlayerCountsAndLeavesInviteesOut() {
		signIn();
		// Each row is { invitees, min, max, expected }. The expected strings keep both bounds
		// within 1..3 and shrink them for each invitee; with two invitees at 3..3 no criteria
		// bundle is set at all.
		Object[][] cases = { { NONE, 0, 9, "1-3" }, { NONE, 5, 2, "1-1" }, { new String[]{ "g2" }, 2, 4, "1-2" },
				{ new String[]{ "g2", "g3" }, 3, 3, "none" } };
		for( Object[] c : cases ) {
			OriginNativeActivity.endMatch();
			idle();
			OriginNativeActivity.automatch( (String[]) c[0], (Integer) c[1], (Integer) c[2], 1 );
			idle();
			Bundle criteria = lastRoom().getAutoMatchCriteria();
			assertEquals( c[3], criteria == null ? "none" : criteria.getInt( Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS ) + "-"
					+ criteria.getInt( Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS ) );
			assertEquals( Arrays.asList( (String[]) c[0] ), lastRoom().config.getInvitedPlayerIds() );
		}
		assertEquals( cases.length, client.rooms.size() );
	}

	@Test
	public void aMatchWaitsForTheLeaveAndUnaskedLeavesOrErrorsEndIt() {
		signIn();
		// Ending the match before idle runs leaves no match once the posted work is done.
		OriginNativeActivity.automatch( NONE, 2, 2, 1 );
		OriginNativeActivity.endMatch();
		idle();
		assertFalse( activity.googleApi.hasMatch() );
		OriginNativeActivity.automatch( NONE, 2, 2, 1 );
		idle();
		// endMatch followed at once by automatch: the new match must still be created, and it gets
		// its own third room with variant 9.
		OriginNativeActivity.endMatch();
		OriginNativeActivity.automatch( NONE, 3, 3, 9 );
		idle();
		assertEquals( 3, client.rooms.size() );
		Room room = lastRoom();
		assertEquals( 9, room.config.getVariant() );
		assertTrue( engine( "originOnMatchEnd" ).isEmpty() );

		// A non-zero status on connect and a leave the engine did not ask for each end the match,
		// so originOnMatchEnd is called twice.
		room.config.getRoomUpdateListener().onRoomConnected( 6000, room );
		room.config.getRoomUpdateListener().onLeftRoom( 0, room.getRoomId() );
		assertEquals( 2, engine( "originOnMatchEnd" ).size() );
	}
}

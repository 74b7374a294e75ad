/*
 * Connects a native game to Google Play Games services on Android for sign-in, achievements,
 * leaderboards, real-time multiplayer rooms, and snapshot-based cloud save and load. The
 * constructor builds one GoogleApiClient whose connection callbacks drive everything else.
 * onConnected caches the local player, reports it and the friends list to native code through
 * OriginJNIFunctions, registers for invitations and caches data from the older app-state store in
 * a local file. Multiplayer requests go through automatch or joinInvitationMatch, and the room
 * listener callbacks fill the shared room fields (room id, participant ids, player map, connected
 * flag) that sendMatchData and hasMatch read. Leaving is asynchronous: endMatch sets leavingRoom,
 * and onLeftRoom clears the room state and replays any request queued while the leave was under
 * way.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppState;
import com.google.android.gms.appstate.AppStateBuffer;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateManager.StateListResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;
import com.google.android.gms.plus.Plus;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements every connection and multiplayer listener interface itself, so one instance is passed
 * as each callback target, and the room, player and cloud fields below are the state those
 * callbacks share.
 */
public class FMGoogleApi implements
		ConnectionCallbacks,
        OnConnectionFailedListener,
        RoomUpdateListener,
        RealTimeMessageReceivedListener,
        RoomStatusUpdateListener,
        OnInvitationReceivedListener
{

	/**
	 * Log tag used for every message in this class.
	 */
	public static final String TAG = "googleapi";

	public GoogleApiClient      googleApiClient;
	/**
	 * Number of app-state keys. It starts at 4 and is replaced in onConnected by the count the
	 * app-state service reports, and it sizes the key array when old cloud data is joined.
	 */
	public int MAX_KEYS = 4;
	
	/**
	 * Upload bookkeeping. saveToCloud treats a positive uploadResultsPending as busy, an
	 * uploadErrorType of -1 means no error is recorded, and processUploadResults compares
	 * numBytesUploaded with numBytesToUpload.
	 */
	public int uploadResultsPending = 0;
	public int uploadErrorType = -1;
	public int numBytesUploaded = 0;
	public int numBytesToUpload = 0;

	/**
	 * Set in onConnected. sendMatchData and onRoomConnected compare participants' player ids
	 * against this player, so they rely on a connection having been made first.
	 */
	private Player currentPlayer = null;
	/**
	 * Holds the player id after connecting. onRoomConnected overwrites it with the room's local
	 * participant id, and onConnectionSuspended clears it.
	 */
	private String currentPlayerId = null;
	
	private String currentRoomId = null;
	/**
	 * Minimum room size including the local player, recomputed by updateCurrentRoom and read by
	 * waitingForMorePlayers.
	 */
	private int currentRoomMinPlayers = 2;

	/**
	 * Participant ids of the current room and their Player objects, keyed by participant id.
	 * updateMatchPlayers rebuilds both together, and both are set to null whenever the room is
	 * left.
	 */
	private ArrayList<String> currentParticipantIds = null;
	private HashMap<String, Player> currentPlayers = null;
	/**
	 * leavingRoom marks a leave requested through endMatch, and leavingRoomTime records when it
	 * began. endMatch and automatch treat a leave older than 5000 ms as stale.
	 */
	private boolean leavingRoom = false;
	private long leavingRoomTime = 0;
	private boolean currentRoomConnected = false;
	/**
	 * True from a create or join call until the first room callback arrives, so endMatch can defer
	 * a cancel until a room id exists.
	 */
	private boolean pendingRoomCreation = false;

	/**
	 * Arguments of an automatch call made during a leave, replayed by onLeftRoom once the old room
	 * is gone.
	 */
	private boolean tryToCreateRoomOnLeave = false;
	private String[] recreatePlayersToInvite = null;
	private int recreateMinPlayers = 0;
	private int recreateMaxPlayers = 0;
	private int recreateGroupId = 0;

	/**
	 * Invitation to join after the current room is left. onLeftRoom only consults it when no
	 * automatch is queued.
	 */
	private boolean tryToCreateInvitationRoomOnLeave = false;
	private String recreateInvitationId = "";
	
	/**
	 * logIn and logOut set shouldBeLoggedIn. connected is true only from onConnected (with a valid
	 * key count) until a suspension or sign-out, and it gates most calls below. downloadBusy keeps
	 * a single load in flight.
	 */
	public boolean shouldBeLoggedIn;
	public boolean downloadBusy = false;
	public boolean connected = false;
	/**
	 * Starts true because the constructor's builder already adds this object as connection
	 * callbacks, so the first registerCallbacks call does nothing.
	 */
	private boolean registeredCallbacks = true;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	FMGoogleApi() {

		// Builds one client with the app state, games, plus and drive APIs and their scopes.
		// connect() is not called here, so nothing happens until logIn.
		googleApiClient = new GoogleApiClient.Builder(OriginNativeActivity.nativeActivity)
			.addApi(AppStateManager.API)
			.addApi(Games.API)
			.addApi(Plus.API)
			.addApi(Drive.API)

			.addScope(AppStateManager.SCOPE_APP_STATE)
			.addScope(Games.SCOPE_GAMES)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.addScope(Drive.SCOPE_APPFOLDER)
			
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();

	}

	/**
	 * Re-registers the connection callbacks only after unregisterCallbacks has removed them, so
	 * the client never holds this object twice.
	 */
	public void registerCallbacks() {
		
		if (!registeredCallbacks) {
			registeredCallbacks = true;
			googleApiClient.registerConnectionCallbacks(this);
		}

	}
	
	public void unregisterCallbacks() {
		
		if (registeredCallbacks) {
			registeredCallbacks = false;
			googleApiClient.unregisterConnectionCallbacks(this);
		}
		
	}
	
	/**
	 * Both getters return an empty string instead of null before a player is known.
	 */
	public String getCurrentPlayerName() {
		return (currentPlayer == null) ? "" : currentPlayer.getDisplayName();
	}
	public String getCurrentPlayerId() {
		return (currentPlayerId == null) ? "" : currentPlayerId;
	}

	/**
	 * Records the wanted state, restores callbacks that logOut removed, then starts an
	 * asynchronous connect whose outcome arrives in onConnected or onConnectionFailed.
	 */
	public void logIn() {
		Log.d(TAG, "logging in");
		shouldBeLoggedIn = true;
		registerCallbacks();
		googleApiClient.connect();
	}

	public void logOut() {
		Log.d(TAG, "logging out");
		shouldBeLoggedIn = false;
		
		// Leaves any room before signing out, while the client is still connected.
		endMatch();
		
        Games.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status result) {
                // Only a successful sign-out disconnects and drops the callbacks. On failure the
                // client and the connected flag stay as they were.
                if (result.isSuccess()) {
                    Log.e(TAG, "logged out successfully");
                    connected = false;
                    googleApiClient.disconnect();
                    unregisterCallbacks();
                }
                else {
                    Log.e(TAG, "error logging out");
                }
            }
        });

	}

	public void showAchievements() {
		
		// Each service call below checks both the local connected flag and the client's own state,
		// since connected can be false while the client is connected, for example after the
		// key-count check in onConnected fails.
		if (connected && googleApiClient.isConnected()) {
			Log.d(TAG, "showing achievements");
			Intent achIntent = Games.Achievements.getAchievementsIntent(googleApiClient);
			OriginNativeActivity.nativeActivity.startActivityForResult(achIntent, OriginNativeActivity.ACHIEVEMENT_INTENT);
		} else {
			Log.e(TAG, "trying to showAchievements, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see achievements!", true);
		}
		
	}
		
	public void reportAchievement(String achievementId, int percent) {
		
		if (connected && googleApiClient.isConnected()) {
			Log.d(TAG, "reporting achievement: " + achievementId + " : " + percent + "%");
			
			// The percent is passed as the step count. At 100 or more the achievement is also
			// unlocked outright, so 100 both sets the steps and unlocks.
			Games.Achievements.setSteps(googleApiClient, achievementId, percent);
			
			if (percent >= 100) {
				Games.Achievements.unlock(googleApiClient, achievementId);
			}
			
		} else {
			Log.e(TAG, "trying to reportAchievement, but not connected to google play services");
		}

	}
	
	public void showLeaderboard(String id) {
		
		if (connected && googleApiClient.isConnected()) {
			
			// An empty id opens the list of all leaderboards instead of a single one.
			if (id.equals("")) {
				Log.d(TAG, "showing all leaderboards");
				Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
				OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.LEADERBOARD_INTENT);
			} else {
				Log.d(TAG, "showing leaderboard: " + id);
				Intent intent = Games.Leaderboards.getLeaderboardIntent(googleApiClient, id);
				OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.LEADERBOARD_INTENT);
			}
			
		} else {
			Log.e(TAG, "trying to showLeaderboard, but not connected to Google Play Services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to view leaderboards!", true);
		}
		
	}
	public void reportScore(String id, int score) {
		
		if (connected && googleApiClient.isConnected()) {
			// A null or empty id is logged and the score is dropped, not queued for later.
			if (id == null || id.length() == 0) {
				Log.e(TAG, "trying to reportScore, but leaderboard id is null: " + id);
			} else {
				Log.d(TAG, "reporting score: " + id + " : " + score);
				Games.Leaderboards.submitScore(googleApiClient, id, score);
			}
			
		} else {
			Log.e(TAG, "trying to reportScore, but not connected to google play services");
		}
		
	}
	public void showInvitations() {
		
		if (connected && googleApiClient.isConnected()) {
			Intent intent = Games.Invitations.getInvitationInboxIntent(googleApiClient);
			OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.INVITATIONS_INTENT);
		} else {
			Log.e(TAG, "trying to showInvites, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see invitations!", true);
		}
		
	}

	/**
	 * True only once onRoomConnected has run. A room that is created or joined but not yet
	 * connected has an id but does not count as a match.
	 */
	public boolean hasMatch() {
		return ((currentRoomId != null) && currentRoomConnected);
	}
	
	/**
	 * Compares the participant count with currentRoomMinPlayers. It reads currentParticipantIds
	 * without a null check, so it is called only after updateMatchPlayers has set that list.
	 */
	public boolean waitingForMorePlayers() {
		Log.e(TAG, "CHECK: " + currentParticipantIds.size() + " < " + recreateMinPlayers);
		return currentParticipantIds.size() < currentRoomMinPlayers;
	}
	
	public void automatch(String[] playersToInvite, int minPlayers, int maxPlayers, int groupId) {
		
		if (connected && googleApiClient.isConnected()) {
			
			// A leave begun less than 5000 ms ago counts as still going, as in endMatch(), and the
			// match is made once the old room is left.
			if (leavingRoom && (System.currentTimeMillis() - leavingRoomTime) < 5000) {
				Log.d(TAG, "trying to create a match, but currently leaving a room. will try to create once old room is done");

				// Only the latest request is kept: a second call during the same leave overwrites
				// these fields.
				tryToCreateRoomOnLeave = true;
				recreatePlayersToInvite = playersToInvite;
				recreateMinPlayers = minPlayers;
				recreateMaxPlayers = maxPlayers;
				recreateGroupId = groupId;
			}
			else if (currentRoomId != null) {
				// With a room already present, the request is ignored and nothing is queued.
				Log.d(TAG, "trying to create a match, but already have room");
			}
			else {
				// convert player counts to opponent counts (excluding the local player)
				minPlayers--;
				// Converts player counts to opponent counts. Example: minPlayers 2 and maxPlayers
				// 4 with one invite become 1 and 3 here, then max 2 after subtracting the invite,
				// so auto-match looks for 1 to 2 more players.
				maxPlayers--;
				
				// clamp the min opponents to 1-3
				if (minPlayers < 1) minPlayers = 1;
				else if (minPlayers > 3) minPlayers = 3;
				
				// clamp the max opponents to 1-3
				if (maxPlayers < 1) maxPlayers = 1;
				else if (maxPlayers > 3) maxPlayers = 3;
				
				
				// playersToInvite must be non-null. An empty array means a pure auto-match.
				int numPlayersToInvite = playersToInvite.length;
				
				// reduce automatch opponent count based off of number of invites
				maxPlayers -= numPlayersToInvite;
				// If invites fill every slot, the max drops to 0 or below and the min follows it,
				// so the minPlayers > 0 test below skips the auto-match criteria. For example, 4
				// and 4 with three invites gives 0 and 0 and an invite-only room.
				if (maxPlayers < minPlayers) minPlayers = maxPlayers;
					
				
				Log.e(TAG, "matching:");
				Log.e(TAG, "   group id: " + groupId);
				for (int i = 0; i < playersToInvite.length; i++) {
					Log.e(TAG, "   inviting: " + playersToInvite[i]);
				}
				Log.e(TAG, "   automatching: num opponents: " + minPlayers + " - " + maxPlayers);

		          
		        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
		        		.setMessageReceivedListener(this)
		        		.setRoomStatusUpdateListener(this)
		        		.setVariant(groupId);

		        if (numPlayersToInvite > 0) {
		        	roomConfigBuilder.addPlayersToInvite(playersToInvite);
		        }
		        
		        if (minPlayers > 0) {
		        	// The last argument is an exclusive-role bitmask of 0, so no roles are
		        	// excluded.
		        	Bundle am = RoomConfig.createAutoMatchCriteria(minPlayers, maxPlayers, 0);
		        	roomConfigBuilder.setAutoMatchCriteria(am);
		        }
	
		        RoomConfig roomConfig = roomConfigBuilder.build();
	
		        // Marks creation as in flight before the call, so an endMatch that arrives before
		        // onRoomCreated is remembered instead of ignored.
		        currentRoomConnected = false;
		        pendingRoomCreation = true;
		        Games.RealTimeMultiplayer.create(googleApiClient, roomConfig);
			}
		}
		else {
			// When disconnected, a connect is started and a toast is shown, but the match request
			// itself is dropped and must be made again.
			googleApiClient.connect();
			Log.e(TAG, "trying to automatch, but not connected to google play services");
			OriginNativeActivity.showToast("Error: You must be logged in.", true);
		}

	}
	
	/**
	 * Has no connection check. The join happens at once only when no leave is under way and no
	 * room is held.
	 */
	public void joinInvitationMatch(String invitationId) {
		
		Log.d(TAG, "joining invitation match: " + invitationId);
		
		// Unlike automatch, any set leaving flag queues the join, however old the leave is.
		if (leavingRoom) {
			Log.d(TAG, "trying to join an invitation match, but currently leaving a room. will try to create once old room is done");

			tryToCreateInvitationRoomOnLeave = true;
			recreateInvitationId = invitationId;
		}
		else if (currentRoomId != null) {
			Log.d(TAG, "trying to join an invitation match, but already have room. leave room, then join");

			// The id is queued before endMatch so that onLeftRoom, which fires after the leave,
			// finds it and joins.
			tryToCreateInvitationRoomOnLeave = true;
			recreateInvitationId = invitationId;
			
			endMatch();
		}
		else {

			RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
	        		.setMessageReceivedListener(this)
	        		.setRoomStatusUpdateListener(this)
	        		.setInvitationIdToAccept(invitationId);
			
	        RoomConfig roomConfig = roomConfigBuilder.build();
	
	        currentRoomConnected = false;
	        pendingRoomCreation = true;
	        Games.RealTimeMultiplayer.join(googleApiClient, roomConfig);
		}

	}
	
	public void endMatch() {
		
		Log.d(TAG, "ending global match...");
		
		if (leavingRoom && (System.currentTimeMillis() - leavingRoomTime) < 5000) { // if more than 5 seconds since we tried to leave the room, just try again
			Log.d(TAG, "api end match, but already leaving room.");
		}
		else if (currentRoomId == null) {
			// No room id yet, but a create or join is in flight. The flag is set so that
			// onRoomCreated leaves the room as soon as it exists.
			if (pendingRoomCreation) {
				Log.d(TAG, "api end match, but room has not been created yet. Will cancel once room is created.");
				leavingRoomTime = System.currentTimeMillis();
				leavingRoom = true;
			} else {
				Log.d(TAG, "api end match, but matching has not been started");	
			}
		}
		else {
			// currentRoomConnected is cleared now, so hasMatch turns false and sendMatchData stops
			// before the leave completes. The other room fields are cleared later in onLeftRoom.
			leavingRoomTime = System.currentTimeMillis();
			leavingRoom = true;
			currentRoomConnected = false;
			Games.RealTimeMultiplayer.leave(googleApiClient, this, currentRoomId);
		}

	}

	public void sendMatchData(byte[] data, boolean reliable, String[] recipients) {
		
		// A true hasMatch also means updateMatchPlayers has already set currentParticipantIds and
		// currentPlayers.
		if (!hasMatch()) {
			Log.e(TAG, "error, trying to send data but current room is null");
		} else {

			if (reliable) {
				
				// With null recipients every participant is a target, otherwise only the given
				// participant ids. The local player is skipped by comparing player ids, and a
				// participant with no Player in the map is always sent to.
				int numPlayersToSendTo = currentParticipantIds.size();
				if (recipients != null) numPlayersToSendTo = recipients.length;

				// send reliable messages to all opponents
				for (int i = 0; i < numPlayersToSendTo; i++) {
					String pid = (recipients == null) ? currentParticipantIds.get(i) : recipients[i];
					
					boolean isCurrentPlayer = false;
					Player p = currentPlayers.get(pid);
					if (p != null) {
						if (p.getPlayerId().equals(currentPlayer.getPlayerId())) isCurrentPlayer = true;
					}

					// The sent callback is empty, so the outcome of a reliable send is not passed
					// on.
					if (!isCurrentPlayer) Games.RealTimeMultiplayer.sendReliableMessage(googleApiClient, new RealTimeMultiplayer.ReliableMessageSentCallback() {
					    	
				    	@Override
				        public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
						}
				    }, data, currentRoomId, pid);
				}

			} else {
				
				if (recipients == null) {
					// The service itself skips the sender here, so no local-player check is
					// needed.
					Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(googleApiClient, data, currentRoomId);
				} else {
					
					// recipients is non-null in this branch, so the count and each id always come
					// from recipients.
					int numPlayersToSendTo = currentParticipantIds.size();
					if (recipients != null) numPlayersToSendTo = recipients.length;
					
					// send unreliable messages to all opponents
					for (int i = 0; i < numPlayersToSendTo; i++) {
						String pid = (recipients == null) ? currentParticipantIds.get(i) : recipients[i];
						
						boolean isCurrentPlayer = false;
						Player p = currentPlayers.get(pid);
						if (p != null) {
							if (p.getPlayerId().equals(currentPlayer.getPlayerId())) isCurrentPlayer = true;
						}
						
						if (!isCurrentPlayer) Games.RealTimeMultiplayer.sendUnreliableMessage(googleApiClient, data, currentRoomId, pid);
					}
					
				}

			}
		}

	}
	
	/**
	 * Writes the whole buffer to one snapshot named by the app id, in a background task that
	 * blocks on each call with await. The outcome is reported through originOnCloudEvent from that
	 * thread.
	 */
	public void saveToCloud(final byte[] dataToSave, boolean immediate) {
		
		if (!connected) {
			Log.e(TAG, "trying to save to cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_NOT_AVAILABLE);
			return;
		}
		
		// limit to 1 MB
		if (dataToSave.length > 1048576) {
			Log.e(TAG, "trying to save to cloud, but data is more than 1 MB");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DATA_TOO_LARGE);
			return;
		}
		
		// Only one upload may be in flight. A second call while busy reports CLOUD_BUSY and
		// does nothing else.
		if (uploadResultsPending > 0) {
			Log.e(TAG, "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_BUSY);
			return;
		}
		
		Log.d(TAG, "saving to cloud: " + dataToSave.length + " bytes");
		
		// Resets the counters for a new upload. uploadResultsPending ends at 1, which marks one
		// upload in flight until the task sets it back to 0.
		uploadResultsPending = MAX_KEYS;
		uploadErrorType = -1;
		numBytesUploaded = 0;
		numBytesToUpload = dataToSave.length;
		uploadResultsPending = 1;


		AsyncTask<Void, Void, Boolean> migrateTask = new AsyncTask<Void, Void, Boolean>() {
		      protected void onPreExecute() {
					Log.d(TAG, "starting cloud save");
		      }
		      // Runs off the main thread, where await() may block.
		      protected Boolean doInBackground(Void... params) {
		    	  
		    	  // Open the snapshot, creating if necessary
		    	  Snapshots.OpenSnapshotResult open = Games.Snapshots.open(googleApiClient, 
		    			  OriginNativeActivity.getAppId(), true).await();
		    	  
		    	  // A failed open is only logged. Whether the upload goes on depends on whether a
		    	  // snapshot came back.
		    	  if (!open.getStatus().isSuccess()) {
		    		  Log.e(TAG, "Could not open Snapshot for migration.");
		    	  }
		    	  Snapshot snapshot = open.getSnapshot();
		    	  // No snapshot means no write. The busy count is released here, because the
		    	  // release at the end of the method is never reached on this path.
		    	  if (snapshot == null) {
		    		  OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR);
		    		  uploadResultsPending = 0;
		    		  return false;
		    	  }
		    	  
		    	  // Write the data
		    	  snapshot.getSnapshotContents().writeBytes(dataToSave);
		    	  
		    	  // Keeps the existing metadata but sets the description to the app name and the
		    	  // played time to 0.
		    	  SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
		    	      .fromMetadata(snapshot.getMetadata())
		    	      .setDescription(OriginNativeActivity.getAppName())
		    	      .setPlayedTimeMillis(0)
		    	      .build();
		    	  
		    	  // CLOUD_UPLOAD_SUCCESSFUL is reported only when the commit succeeds. A failed commit
		    	  // reports CLOUD_UPLOAD_ERROR, the same code as a missing snapshot.
		    	  Snapshots.CommitSnapshotResult commit = Games.Snapshots.commitAndClose(googleApiClient, snapshot, metadataChange).await();
		    	  
		    	  if (!commit.getStatus().isSuccess()) {
		    		  Log.e(TAG, "Failed to commit Snapshot.");
		    		  OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR);
		    	  }
		    	  else {
		    		  OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_SUCCESSFUL);
		    	  }
		    	  
		    	  // Released after either commit outcome, so the next saveToCloud is accepted.
		    	  uploadResultsPending = 0;
		    	  
		    	  return true;

		      }
		    }; 
		    migrateTask.execute();
		
	}
	
	/**
	 * Loads are asynchronous. The open result arrives in the callback, which reports data or an
	 * error code on every branch and then clears downloadBusy.
	 */
	public void loadFromCloud() {
		
		if (!connected) {
			Log.e(TAG, "trying to load from cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_NOT_AVAILABLE);
			return;
		}
		
		if (downloadBusy) {
			Log.e(TAG, "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_BUSY);
			return;
		}
		
		Log.d(TAG, "starting cloud load");
		
		downloadBusy = true;
		
		// false means a missing snapshot is not created, so a first load gets
		// STATUS_SNAPSHOT_NOT_FOUND rather than an empty snapshot.
		PendingResult<OpenSnapshotResult> result = Games.Snapshots.open(googleApiClient, OriginNativeActivity.getAppId(), false);

	      ResultCallback<OpenSnapshotResult> callback = new ResultCallback<OpenSnapshotResult>() {
	            @Override
	            public void onResult(OpenSnapshotResult openSnapshotResult) {
	            	
	            	if (openSnapshotResult.getStatus().isSuccess()) {
	            		
	            		byte[] data = new byte[0];
	            		
	        		    try {
	        		    	// A read failure sets data to null, which becomes CLOUD_DOWNLOAD_ERROR
	        		    	// below. An empty snapshot gives a zero-length array that is sent as
	        		    	// data.
	        		    	data = openSnapshotResult.getSnapshot().getSnapshotContents().readFully();
	        		    } catch (IOException e) {
	        		        Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
	        		        data = null;
	        		    }
	            		
	            		if (data != null) OriginJNIFunctions.originOnCloudData(data);
	            		else OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_ERROR);
	            	}
	            	else if (openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
	            		// When no snapshot exists, data cached from the older app-state store is
	            		// handed over instead, so earlier progress still loads the first time
	            		// snapshots are used.
	            		if (oldCloudDataExists()) {
	            			Log.d(TAG, "new cloud is empty, but has old cloud data");
	            			File file = new File(getOldCloudDataFilePath());
	            			// The buffer is sized from the file length. If the read fails, the
	            			// load fails instead.
	            			byte[] bytes = new byte[(int)file.length()];

	            			try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
	            				dis.readFully(bytes);
	            			} catch (FileNotFoundException e) {
	            				e.printStackTrace();
	            				bytes = null;
	            			} catch (IOException e) {
	            				e.printStackTrace();
	            				bytes = null;
	            			}
	            			
	            			if (bytes != null) OriginJNIFunctions.originOnCloudData(bytes);
	            			else OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_ERROR);
	            		} else {
	            			// send back 0 bytes (not null) when there is no save file
	                		byte[] data = new byte[0];
	                		OriginJNIFunctions.originOnCloudData(data);
	            		}
	            	}
	            	else if (openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
	            		
	            		// A conflicting snapshot is read the same way as a successful one, with
	            		// the same error handling.
	            		byte[] data = new byte[0];
	            		
	        		    try {
	        		    	data = openSnapshotResult.getSnapshot().getSnapshotContents().readFully();
	        		    } catch (IOException e) {
	        		        Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
	        		        data = null;
	        		    }
	                	
	            		if (data != null) OriginJNIFunctions.originOnCloudData(data);
	            		else OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_ERROR);
	            	}
	            	else {
	            		Log.e(TAG, "cloud save fail: " + openSnapshotResult.getStatus().getStatusCode() + " : " + openSnapshotResult.getStatus().getStatusMessage());
	            		OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_ERROR);
	            	}

	            	// Cleared last, so a second load cannot start while this one is still
	            	// reporting.
	            	downloadBusy = false;
	            }
	      };

	      result.setResultCallback(callback);

	}
	
	/**
	 * Runs after each successful connect. The order matters: currentPlayer must be set before any
	 * room or messaging code compares against it.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "connected to google api");
		connected = true;
		
		currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
		currentPlayerId = currentPlayer.getPlayerId();
        OriginJNIFunctions.originSyncLocalPlayer(currentPlayerId, currentPlayer.getDisplayName());

        Log.d(TAG, "local player: " + currentPlayerId + ", " + currentPlayer.getDisplayName());

		// The key count sizes the array that joins old cloud data, so it is read before
		// tryToCacheOldCloudData runs.
		MAX_KEYS = AppStateManager.getMaxNumKeys(googleApiClient);
		if (MAX_KEYS == 2) { // treated as a failure to get the key count
		  	Log.e(TAG, "couldn't get max number of keys");
		  	connected = false;
		}
		else {
			// get this client's friends
			Log.d(TAG, "loading friends list...");
	        // Requests up to 25 invitable players without forcing a reload. The callback forwards
	        // them to native code.
	        Games.Players.loadInvitablePlayers(googleApiClient, 25, false).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
	        	
			    @Override
			    public void onResult(Players.LoadPlayersResult result) {
			    	
					Log.d(TAG, "loaded friends list result: " + result.toString());
					Log.d(TAG, "loaded friends list result: " + result.getStatus());
		            if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
		            	Log.e(TAG, "error loading friends list: " + result.getStatus().getStatusCode() + ", " + result.getStatus());
		            	return;
		            }
		            
		            ArrayList<String> friendIds = new ArrayList<String>();
		            ArrayList<String> friendNames = new ArrayList<String>();
		            Iterator<Player> friendsIter = result.getPlayers().iterator();
		            while (friendsIter.hasNext()) {
		            	Player p = friendsIter.next();

		            	String pId = p.getPlayerId();
		            	String pName = p.getDisplayName();
		            	// Entries missing an id or a name are skipped, so the two lists stay the
		            	// same length.
		            	if (pId == null || pName == null) continue;

		    			// strips combining marks and modifier symbols left over after decomposition
		    			final String regex = "[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+";
		    			// NFKD splits accented letters into a base letter plus a combining mark,
		    			// the regex removes the marks, and the ASCII round trip replaces anything
		    			// still outside ASCII with the charset's replacement character. For
		    			// example, "é" becomes "e".
		    			try {
		    				pId = Normalizer.normalize(pId, Normalizer.Form.NFKD); 
		    				pId = new String( pId.replaceAll(regex, "").getBytes("ascii"), "ascii");
		    				
		    				pName = Normalizer.normalize(pName, Normalizer.Form.NFKD); 
		    				pName = new String( pName.replaceAll(regex, "").getBytes("ascii"), "ascii");
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "error normalizing friend names");
						}
		    			
		    			Log.d(TAG, "got friend from api: " + pId + ", " + pName);
		    			friendIds.add(pId);
		    			friendNames.add(pName);

		            }
		            
		            String[] friendIdsArray = friendIds.toArray(new String[friendIds.size()]);
		            String[] friendNamesArray = friendNames.toArray(new String[friendNames.size()]);
		            
		            // The list is sent only when it has at least one entry, so an empty result
		            // leaves native code's list unchanged.
		            if (friendIdsArray != null && friendNamesArray != null && friendIdsArray.length > 0 && friendNamesArray.length > 0 && friendIdsArray.length == friendNamesArray.length) {
		            	OriginJNIFunctions.originSyncFriendsList(friendIdsArray, friendNamesArray);
		            }
			    }
	        });


			// Invitations that arrive while connected come in through onInvitationReceived.
			Games.Invitations.registerInvitationListener(googleApiClient, this); 
	
			// If the app was launched from an invitation, the hint carries it, and its id and
			// variant are passed on to native code.
			if (connectionHint != null) {
	            Invitation inv = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
	            if (inv != null) {
	            	Log.d(TAG, "started by invite: " + inv.getInvitationId() + ", " + inv.getVariant());
	                OriginJNIFunctions.originOnReceivedInvite(inv.getInvitationId(), inv.getVariant());
	                
	            }
	        }
	
			
			// download and cache old cloud data
			tryToCacheOldCloudData();
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "connection suspended");
		// The player id is cleared and native code is told the player logged out. The cached player
		// stays, since room and messaging code still compare against it; a later onConnected
		// restores both.
		connected = false;

		currentPlayerId = null;
		
        OriginJNIFunctions.originLogOutPlayer();
	}

	/**
	 * Errors with a resolution start the resolution activity, and others show the services error
	 * dialog. Either way resolvingGoogleApiError is set, so repeated failures do not stack these
	 * screens.
	 */
	@Override
    public void onConnectionFailed(ConnectionResult result) {

		Log.d(TAG, "connection failed");
		
        // resolvingGoogleApiError stays true until the activity clears it or the error dialog is
        // dismissed. Until then, further failures are ignored so only one resolution UI is shown.
        if (OriginNativeActivity.nativeActivity.resolvingGoogleApiError) {
            // Already attempting to resolve an error.
            return;
        } else if (result.hasResolution()) {
            // The activity gets the result under REQUEST_RESOLVE_ERROR. If the intent cannot be
            // sent, a new connect attempt starts at once.
            try {
            	Log.d(TAG, "error when trying to connect, but google play services can resolve it");
                OriginNativeActivity.nativeActivity.resolvingGoogleApiError = true;
                result.startResolutionForResult(OriginNativeActivity.nativeActivity, OriginNativeActivity.REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
            	googleApiClient.connect();
            }
        } else {
        	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), OriginNativeActivity.nativeActivity, 0);
        	errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		@Override
        		public void onDismiss(DialogInterface dialog) {
        			OriginNativeActivity.nativeActivity.resolvingGoogleApiError = false;
        		}
        	});
        	errorDialog.show();
        	Log.e(TAG, "developer error when trying to connect: " + result.toString());
            // Set after show() and cleared by the dismiss listener, so the flag lasts as long as
            // the dialog.
            OriginNativeActivity.nativeActivity.resolvingGoogleApiError = true;
        }

    }


	/**
	 * The existence of the local file is the marker. Once the file is written, the older store is
	 * not listed again on later connects.
	 */
	private void tryToCacheOldCloudData() {
		
		if (oldCloudDataExists()) {
			Log.d(TAG, "already cached old cloud data");
		}
		else {
			// read old data into memory
			PendingResult<StateListResult> result = AppStateManager.list(googleApiClient);
		      ResultCallback<StateListResult> callback = new ResultCallback<StateListResult>() {
		            @Override
		            public void onResult(StateListResult result) {
		            	
		            	Log.d(TAG, "downloading old cloud data: " + result.getStatus());
		            	// Writing an empty file on failure still creates the marker, so the list
		            	// is not retried, and loadFromCloud then hands over zero bytes of old
		            	// data.
		            	if (!result.getStatus().isSuccess()) {
		            		// on error, write an empty file
		            		
		            		Log.e(TAG, "old cloud error, writing log anyway: " + result.toString());
		            		
		            		try {
			            		FileOutputStream out = new FileOutputStream(getOldCloudDataFilePath());
			            		out.close();
		            			Log.d(TAG, "successfully cached old cloud file");
		            		} catch (FileNotFoundException e) {
		            			e.printStackTrace();
		            		} catch (IOException e) {
		            			e.printStackTrace();
		            		}
		            	}
		            	else {

			            	int numFinalBytes = 0;
			            	// Each key is used directly as an index, so keys must lie in 0 to
			            	// MAX_KEYS - 1. Keys whose data is null leave their slot null.
			            	byte[][] downloadedKeys = new byte[MAX_KEYS][];

			            	int i;
			                AppStateBuffer buf = result.getStateBuffer();
			            	for (i = 0; i < buf.getCount(); i++) {
			            		AppState state = buf.get(i);
			            		
				                int key = state.getKey();
				                Log.d(TAG, "old cloud downloaded key: " + key);

				                byte[] data = state.getLocalData();
				                if (data != null) {
				                	Log.d(TAG, "old cloud downloaded key: " + state.getKey() + ", num bytes: " + data.length);
				                	numFinalBytes += data.length;
				                	downloadedKeys[key] = data;
				                }
				                else {
				                	Log.d(TAG, "old cloud downloaded key: " + state.getKey() + ", num bytes: null");
				                }
			            	}

			            	// Sized to the sum of the non-null key lengths, so the copy loop below
			            	// fills it exactly. For example, keys 0 and 2 holding 10 and 5 bytes
			            	// give 15 bytes, with key 0's bytes first.
			            	byte[] finalData = new byte[numFinalBytes];

			            	int numBytesActuallyCopied = 0;
			            	// Keys are joined in index order, passing over missing ones, so with
			            	// keys 0, 1 and 3 present all three are joined.
			            	for (i = 0; i < MAX_KEYS; i++) {
			            		if (downloadedKeys[i] == null) continue;
			            		System.arraycopy(downloadedKeys[i], 0, finalData, numBytesActuallyCopied, downloadedKeys[i].length);
			            		numBytesActuallyCopied += downloadedKeys[i].length;
			            	}

			            	Log.d(TAG, "successfully got " + finalData.length + " bytes of old cloud");
            		
		            		// try-with-resources closes the file on both success and failure.
		            		try (FileOutputStream out = new FileOutputStream(getOldCloudDataFilePath())) {
			            		out.write(finalData);
		            			Log.d(TAG, "successfully cached old cloud file");
		            		} catch (FileNotFoundException e) {
		            			e.printStackTrace();
		            		} catch (IOException e) {
		            			e.printStackTrace();
		            			// A failed write deletes the partial file, so no marker is left
		            			// behind and the next connect lists the old data again.
		            			deleteLocalOldCloudData();
		            		}
		            	}

	            	
		            }
		      };
		    result.setResultCallback(callback);
		}

	}

	/**
	 * The cache file lives in the activity's resource directory under a fixed name.
	 */
	private String getOldCloudDataFilePath() {
		return OriginNativeActivity.getResourceDir() + "/oldCloud.dat";
	}
	
	/**
	 * Only existence is checked, so an empty file counts as cached.
	 */
	private boolean oldCloudDataExists() {
	    File testfile = new File(getOldCloudDataFilePath());
		return testfile.exists();
	}
	
	private void deleteLocalOldCloudData() {
		File toDelete = new File(getOldCloudDataFilePath());
		toDelete.delete();
	}
	
	/**
	 * Reports once all expected results are in. A full byte count reports CLOUD_UPLOAD_SUCCESSFUL,
	 * otherwise the recorded error code, otherwise CLOUD_UPLOAD_ERROR.
	 */
	private void processUploadResults() {
		// Returns without reporting while results are still pending.
		if (uploadResultsPending <= 0) {
			if (numBytesUploaded == numBytesToUpload) {
				OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_SUCCESSFUL);
			}
			else if (uploadErrorType != -1) {
				OriginJNIFunctions.originOnCloudEvent(uploadErrorType);
			}
			else {
				Log.e(TAG, "num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
				OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR);
			}
		}
	}
	
	/**
	 * The join callback only records the room. onRoomConnected reports the match to native code
	 * later, and on error native code is told the match ended.
	 */
	@Override
	public void onJoinedRoom(int statusCode, Room room) {
        // Cleared before the status check, so a failed join no longer counts as in flight.
        pendingRoomCreation = false;
        
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.e(TAG, "onJoinedRoom, error: " + statusCode);
			
	        OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
	        return;
	    }
		
		Log.d(TAG, "onJoinedRoom: " + room.getRoomId());
		
		updateCurrentRoom(room);

		updateMatchPlayers(room);
	}
	
	/**
	 * Does the same reset as onLeftRoom, but sends no native event and drops any queued requests,
	 * for callers that need the room state reset without waiting for onLeftRoom.
	 */
	public void appCloseManualOnLeftRoom() {
		pendingRoomCreation = false;
		currentRoomId = null;
		currentParticipantIds = null;
		currentPlayers = null;
		currentRoomConnected = false;
		leavingRoom = false; // would have been set true after calling leave room

        tryToCreateRoomOnLeave = false;
		tryToCreateInvitationRoomOnLeave = false;
	}
	
	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		pendingRoomCreation = false;
		currentRoomId = null;
		currentParticipantIds = null;
		currentPlayers = null;
		currentRoomConnected = false;

		// A leave that endMatch() did not request is reported to native code as a match end with
		// MATCH_STATE_DISCONNECTED.
		if (!leavingRoom) { // disconnected
            Log.d(TAG, "onLeftRoom (disconnect event)");
            OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.MATCH_STATE_DISCONNECTED);
		}
		else { // endMatch was manually called
            Log.d(TAG, "onLeftRoom (endMatch was manually called)");
            leavingRoom = false;
        }
		
        // Only one queued request runs per leave, and the automatch request is checked first.
        if (tryToCreateRoomOnLeave) {
        	Log.d(TAG, "pending a recreate, so restart match");
        	tryToCreateRoomOnLeave = false;
    		automatch(recreatePlayersToInvite, recreateMinPlayers, recreateMaxPlayers, recreateGroupId);
        }
        else if (tryToCreateInvitationRoomOnLeave) {
        	Log.d(TAG, "pending a recreate, so restart invitation match");
        	tryToCreateInvitationRoomOnLeave = false;
        	joinInvitationMatch(recreateInvitationId);
        }

	}
	
	/**
	 * Fires once all participants are connected. Only here does currentRoomConnected become true
	 * and native code receive the opponents.
	 */
	@Override
	public void onRoomConnected(int statusCode, Room room) {
		pendingRoomCreation = false;
        
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.e(TAG, "onRoomConnected, error: " + statusCode);
			
	        OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
	        return;
	    }

		Log.d(TAG, "onRoomConnected: " + room.getRoomId());
		
		updateCurrentRoom(room);
		
		updateMatchPlayers(room);

		currentRoomConnected = true;
		
		// Arrays are sized for every participant except the local one, which assumes exactly one
		// participant matches currentPlayer. For example, 4 participants give 3 entries.
		int numPlayers = currentParticipantIds.size();
		String[] ids = new String[numPlayers - 1]; // one entry less, because the current player is left out
		String[] playerIds = new String[numPlayers - 1]; // same here
		String[] displayNames = new String[numPlayers - 1]; // same here
		
		Player p;
		int i = 0;

		for (String id : room.getParticipantIds()) {
	        p = currentPlayers.get(id);
			
			boolean isCurrentPlayer = false;
			if (p != null) {
				if (p.getPlayerId().equals(currentPlayer.getPlayerId())) isCurrentPlayer = true;
			}
			
			if (!isCurrentPlayer) {
				ids[i] = id;
				displayNames[i] = room.getParticipant(id).getDisplayName();
				// Display names come from the room participant. Player ids are empty strings for
				// participants without a Player.
				playerIds[i] = (p == null) ? "" : p.getPlayerId();
				i++;
			} else {
				// The local participant id replaces currentPlayerId and is sent to native code
				// again, so from here on the id native code holds is the room participant id.
				currentPlayerId = id;
		        OriginJNIFunctions.originSyncLocalPlayer(currentPlayerId, currentPlayer.getDisplayName());
			}
		}

        OriginJNIFunctions.originOnRoomConnected(ids, displayNames, playerIds);
	}
		
	/**
	 * Creation only gives a room id. The participant list is cleared so hasMatch stays false until
	 * onRoomConnected.
	 */
	@Override
	public void onRoomCreated(int statusCode, Room room) {
		pendingRoomCreation = false;
        	
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.e(TAG, "onRoomCreated, error: " + statusCode);
			
	        OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
	        return;
	    }
		
		Log.d(TAG, "onRoomCreated: " + room.getRoomId());
		
		updateCurrentRoom(room);
		
		currentParticipantIds = null;
		currentRoomConnected = false;
		
		// Handles an endMatch that arrived while creation was pending. The leave is issued now
		// that currentRoomId exists, and onLeftRoom completes it.
		if (leavingRoom) {
			Log.d(TAG, "match was cancelled before room finished getting created, so leaving room now");
			currentRoomConnected = false;
			Games.RealTimeMultiplayer.leave(googleApiClient, this, currentRoomId);
		}

	}

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message) {
		// Each message goes to native code with its sender's participant id, whatever the room
		// state.
		OriginJNIFunctions.originOnMatchDataReceived(message.getSenderParticipantId(), message.getMessageData());
	}

	/**
	 * The room status callbacks from here down only log, except the peer connect and disconnect
	 * ones, which also report to native code.
	 */
	@Override
	public void onConnectedToRoom(Room room) {
		Log.d(TAG, "onConnectedToRoom");
	}
	@Override
	public void onDisconnectedFromRoom(Room room) {
		Log.d(TAG, "onDisconnectedFromRoom");
	}
	@Override
	public void onP2PConnected(String participantId) {
		Log.d(TAG, "onP2PConnected");
	}
	@Override
	public void onP2PDisconnected(String participantId) {
		Log.d(TAG, "onP2PDisconnected");
	}
	@Override
	public void onPeerDeclined(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeerDeclined");
	}
	@Override
	public void onPeerInvitedToRoom(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeerInvitedToRoom");
	}
	@Override
	public void onPeerJoined(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeerJoined");
		Iterator<String> iter = peerIds.iterator();
		while (iter.hasNext()) {
			String peerId = iter.next();
			Log.d(TAG, "peer joined: " + peerId);
		}
	}
	@Override
	public void onPeerLeft(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeerLeft");
		Iterator<String> iter = peerIds.iterator();
		while (iter.hasNext()) {
			String pId = iter.next();
			Log.d(TAG, "peer left: " + pId);
		}
	}
	@Override
	public void onPeersConnected(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeersConnected");
		Iterator<String> iter = peerIds.iterator();
		while (iter.hasNext()) {
			String pId = iter.next();
			Log.d(TAG, "peer connected: " + pId);
	        // After each batch the player map is rebuilt.
	        OriginJNIFunctions.originPlayerChangedState(pId, OriginNativeActivity.PLAYER_STATE_CONNECTED);
		}

		updateMatchPlayers(room);
	}
	/**
	 * Each disconnected peer is reported to native code, then the participant list and player map
	 * are rebuilt from the room.
	 */
	@Override
	public void onPeersDisconnected(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeersDisconnected");
		Iterator<String> iter = peerIds.iterator();
		while (iter.hasNext()) {
			String pId = iter.next();
			Log.d(TAG, "peer disconnected: " + pId);
	        OriginJNIFunctions.originPlayerChangedState(pId, OriginNativeActivity.PLAYER_STATE_DISCONNECTED);
		}

		updateMatchPlayers(room);
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		Log.d(TAG, "onRoomAutoMatching");
	}
	@Override
	public void onRoomConnecting(Room room) {
		Log.d(TAG, "onRoomConnecting");
	}

	/**
	 * Any received invitation opens the invitation inbox, which needs a connection; without one, a
	 * toast is shown instead.
	 */
	@Override
	public void onInvitationReceived(Invitation invitation) {
		Log.d(TAG, "got invitation: " + invitation.getInvitationId());
		
		showInvitations();
	}
	@Override
	public void onInvitationRemoved(String invitationId) {}

	/**
	 * Lifecycle hooks with no effect.
	 */
	public void onPause() {}
	public void onResume() {}

	/**
	 * Replaces both the participant list and the player map from the room. A participant's Player
	 * can be absent, which is why readers of the map check for null.
	 */
	private void updateMatchPlayers(Room room) {
		
		currentParticipantIds = room.getParticipantIds();
		currentPlayers = new HashMap<String, Player>();
		
		String id;
		Player p;
		Iterator<String> iter = currentParticipantIds.iterator();

		while (iter.hasNext()) {
			id = iter.next();
			p = room.getParticipant(id).getPlayer();
			currentPlayers.put(id, p);
		}
		
		if (waitingForMorePlayers()) {
			Log.e(TAG, "still waiting");
		}
		
	}
	
	/**
	 * Records the room id. It runs in each room callback before anything uses currentRoomId for
	 * leave or send.
	 */
	private void updateCurrentRoom(Room room) {
		
		currentRoomId = room.getRoomId();
		// Defaults to 2 when there are no auto-match criteria. Otherwise the criteria's minimum of
		// opponents, plus the local player, as the participant count includes it.
		currentRoomMinPlayers = 2;
		
		Bundle automatchCriteria = room.getAutoMatchCriteria();
		if (automatchCriteria != null) {
			// For example, criteria asking for at least 1 opponent give 2, and criteria asking for
			// 3 give 4.
			currentRoomMinPlayers = automatchCriteria.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS) + 1;
		}
		
	}
	
}

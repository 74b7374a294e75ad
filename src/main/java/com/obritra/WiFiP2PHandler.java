/*
 * Front end for local Wi-Fi Direct matches, built on the activity in
 * OriginNativeActivity.nativeActivity. The constructor gets the peer-to-peer manager and a
 * channel, then builds a WifiGroupManager that acts as both DNS-SD listener and broadcast receiver
 * and registers it for four Wi-Fi Direct actions. The public methods pass hosting, searching,
 * connecting, sending and teardown to that manager. onPause and onResume unregister and
 * re-register the receiver, and registeredReceiver stops either step from running twice.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WiFiP2PHandler {
	public static final String TAG = "wifi_p2p";

	private WifiP2pManager wifiManager;
	private WifiP2pManager.Channel wifiChannel;
	/**
	 * Holds the group state and also serves as the registered broadcast receiver for system Wi-Fi
	 * Direct events.
	 */
	private WifiGroupManager groupManager;

	private IntentFilter mIntentFilter;
	private boolean registeredReceiver;

	/**
	 * The most recent search terms, kept so restartFindWifiServers can repeat the search; null
	 * until findWifiServers runs.
	 */
	private String lastSearchSessionId;
	private String lastSearchSessionName;

	public WiFiP2PHandler() {
		Log.d( TAG, "creating wifi p2p handler" );

		wifiManager = (WifiP2pManager) OriginNativeActivity.nativeActivity.getSystemService( Context.WIFI_P2P_SERVICE );
		// The channel is bound to the main looper, so manager callbacks run on the main thread.
		wifiChannel = wifiManager.initialize( OriginNativeActivity.nativeActivity, OriginNativeActivity.nativeActivity.getMainLooper(), null );
		groupManager = new WifiGroupManager( wifiManager, wifiChannel );
		// Both service responses and TXT-record responses go to groupManager.
		wifiManager.setDnsSdResponseListeners( wifiChannel, groupManager, groupManager );

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction( WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION );
		mIntentFilter.addAction( WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION );
		mIntentFilter.addAction( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION );
		mIntentFilter.addAction( WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION );

		registeredReceiver = false;
		// Registers right away, so events are received from construction on without waiting for
		// onResume.
		registerReceiver();

		lastSearchSessionId = null;
		lastSearchSessionName = null;
	}

	public boolean isAvailable() { return groupManager.isAvailable(); }

	public boolean hasMatch() { return groupManager.getCurrentGroup() != null; }

	/**
	 * A null id or name is returned as an empty string, so callers never get null.
	 */
	public String getThisDeviceId() { return WifiGroupManager.thisDeviceId == null ? "" : WifiGroupManager.thisDeviceId; }

	public String getThisDeviceName() { return WifiGroupManager.thisDeviceName == null ? "" : WifiGroupManager.thisDeviceName; }

	// others in the same group should be able to connect to this one
	public String startLocalMatchRoom( String sessionId, String playerName ) {
		return groupManager.startNewGroup( sessionId, playerName );
	}

	// search for groups matching the given session; remembered for restartFindWifiServers
	public String findWifiServers( String sessionId, String playerName ) {
		lastSearchSessionId = sessionId;
		lastSearchSessionName = playerName;
		return groupManager.startSearchingForGroups( sessionId, playerName, 5 );
	}

	public String restartFindWifiServers() {
		if( lastSearchSessionId == null || lastSearchSessionName == null ) {
			String errorMessage = "Error: Trying to restart local match search, but search terms don't exist. Please restart local match process.";
			Log.e( TAG, errorMessage );
			OriginNativeActivity.showToast( errorMessage, true );
		}
		return groupManager.startSearchingForGroups( lastSearchSessionId, lastSearchSessionName, 5 );
	}

    public void disconnectPlayerFromOthers( String playerId ) {
        groupManager.disconnectPlayerFromOthers( playerId );
    }

	public void finishMatchmaking() { groupManager.finishMatchmaking(); }

	public void stopBroadcastingHostedGroup() {
		groupManager.stopBroadcastingHostedGroup( 5 );
	}
	
	public void resumeBroadcastingHostedGroup() {
		groupManager.broadcastHostedGroup( 5 );
	}

	/**
	 * Stops searching and broadcasting and drops the manager's groups. It then asks the system to
	 * remove any group and cancel a pending connect; both calls are asynchronous, and their
	 * failures are only logged.
	 */
	public void endMatch() {
		Log.d( TAG, "cancelling wifip2p matching" );
		groupManager.stopSearchingForGroups( 5 );
		groupManager.stopBroadcastingHostedGroup( 5 );
		groupManager.removeAllGroups();
		wifiManager.removeGroup( wifiChannel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure( int error ) {
				Log.d( TAG, "endMatch: removeGroup failure: " + error );
			}
		} );
		wifiManager.cancelConnect( wifiChannel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure( int reasonCode ) {
				Log.d( TAG, "endMatch: cancelConnect failure: " + reasonCode );
			}
		} );
	}

	public void connectToWifiServer( String groupCreatedBy ) {
		Log.d( TAG, "trying to wifi connect to: " + groupCreatedBy );
		// Looks up the group by its creator; no connection is attempted when the creator is
		// unknown.
		WifiGroup groupToConnectTo = groupManager.getGroupCreatedBy( groupCreatedBy );
		if( groupToConnectTo == null ) {
			String errorMessage = "Error: trying to connect to a group, but it does not exist. Please recreate the group and try again.";
			Log.e( TAG, errorMessage );
			// Ends the match with an error and sends the message to the native side when the host
			// group is unknown.
			OriginJNIFunctions.originOnMatchEnd( OriginNativeActivity.END_MATCH_REASON_ERROR );
			OriginJNIFunctions.originOnMatchMakingError( errorMessage );
		} else {
			groupManager.connectToGroup( groupToConnectTo, 5 );
		}
	}

	public void sendMatchData( byte[] bytes, boolean reliableSend, String[] recipientArray ) {
		// With no current group, the data is dropped after a log line; otherwise the current group
		// sends it to the listed recipients, reliably or not, as requested.
		if( groupManager.getCurrentGroup() == null ) {
			Log.e( TAG, "trying to send match data, but not connected to a group" );
		} else {
			
			groupManager.getCurrentGroup().sendData( bytes, reliableSend, recipientArray );
		}
	}

	/**
	 * Paired with onResume from the activity lifecycle; the flag turns an extra call of either one
	 * into a no-op.
	 */
	public void onPause() {
		unregisterReceiver();
	}

	public void onResume() {
		registerReceiver();
	}


	private void registerReceiver() {
		if( !registeredReceiver ) {
			// The flag is set first, so any later call skips registration until unregisterReceiver
			// clears it.
			registeredReceiver = true;
			OriginNativeActivity.nativeActivity.registerReceiver( groupManager, mIntentFilter );
		}
	}

	private void unregisterReceiver() {
		if( registeredReceiver ) {
			registeredReceiver = false;
			OriginNativeActivity.nativeActivity.unregisterReceiver( groupManager );
		}
	}
	
}

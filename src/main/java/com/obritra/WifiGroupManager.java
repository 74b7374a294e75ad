/*
 * Hosting runs in this order: startNewGroup builds a WifiGroup with port 0 and asks the radio for
 * a group. When a connection-changed broadcast reports a formed group with this device as owner,
 * onReceive opens the server socket and then advertises it. Joining starts with
 * startSearchingForGroups, which registers a DNS-SD request and discovery. Matching TXT records
 * become foundGroups, and connectToGroup asks the radio to connect; the same broadcast, seen as a
 * client, then opens the channel. Each radio call reports through Request, which retries on the
 * main-thread handler. currentGroup, searchSessionId and the static device id are shared across
 * these callbacks.
 */
package com.obritra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts, finds and joins local match groups. Receives the radio's broadcasts and the DNS-SD
 * results; a hosted group is advertised as a DNS-SD service whose TXT record holds the session
 * id, the creator's name and the port its server socket listens on.
 */
public class WifiGroupManager extends BroadcastReceiver implements WifiP2pManager.DnsSdServiceResponseListener, WifiP2pManager.DnsSdTxtRecordListener {
	public static final String TAG = "wifi_group_manager";
	private static final String SERVICE_INSTANCE = "localmatch";
	private static final String SERVICE_TYPE = "_localmatch._tcp";
	/**
	 * This is the wait between a failed radio request and its next attempt.
	 */
	private static final int RETRY_DELAY_MS = 1000;

	/**
	 * This is set only by the this-device-changed broadcast and stays null until then.
	 * startNewGroup and startSearchingForGroups return it as it stands, and WifiGroup's handshake
	 * sends it.
	 */
	public static String thisDeviceId = null;
	public static String thisDeviceName = null;

	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private Handler handler;
	/**
	 * This stays false until a P2P state broadcast reports the radio as enabled.
	 */
	private boolean available;

	private WifiGroup currentGroup; // hosted or joined
	private ArrayList<WifiGroup> foundGroups;
	/**
	 * While this is null, onDnsSdTxtRecordAvailable ignores every record.
	 */
	private String searchSessionId; // null while not searching
	private String searchPlayerName;

	public WifiGroupManager( WifiP2pManager _manager, WifiP2pManager.Channel _channel ) {
		manager = _manager;
		channel = _channel;
		// Using the main looper means delayed retries run on the main thread.
		handler = new Handler( Looper.getMainLooper() );
		available = false;
		currentGroup = null;
		foundGroups = new ArrayList<WifiGroup>();
		searchSessionId = null;
		searchPlayerName = null;
	}

	public boolean isAvailable() { return available; }

	public WifiGroup getCurrentGroup() { return currentGroup; }

	// the group's server opens, and it is advertised, once the radio has formed the group
	public String startNewGroup( String sessionId, String playerName ) {
		// Port 0 is replaced by the port the system picks when host() opens the server socket.
		currentGroup = new WifiGroup( sessionId, new WifiPeer( thisDeviceId, playerName, null ), 0, playerName );
		// Five retries give at most six attempts, one second apart, before the error is reported.
		createGroup( 5 );
		// This returns at once, before the radio has formed the group.
		return thisDeviceId;
	}

	private void createGroup( int retries ) {
		manager.createGroup( channel, new Request( "createGroup", retries ) {
			@Override
			void retry( int retriesLeft ) { createGroup( retriesLeft ); }

			@Override
			void giveUp() { matchError( "Error: could not create the local match group." ); }
		} );
	}

	/**
	 * A failure in either step reruns this whole method with one retry fewer, so discovery always
	 * follows a freshly added request.
	 */
	public String startSearchingForGroups( final String sessionId, final String playerName, final int retries ) {
		searchSessionId = sessionId;
		searchPlayerName = playerName;
		// newInstance with no arguments asks for all DNS-SD services; filtering by session happens
		// in onDnsSdTxtRecordAvailable.
		manager.addServiceRequest( channel, WifiP2pDnsSdServiceRequest.newInstance(), new Request( "addServiceRequest", retries ) {
			@Override
			public void onSuccess() {
				// Discovery starts only once the service request has been accepted.
				manager.discoverServices( channel, new Request( "discoverServices", retries ) {
					@Override
					void retry( int retriesLeft ) { startSearchingForGroups( sessionId, playerName, retriesLeft ); }
				} );
			}

			@Override
			void retry( int retriesLeft ) { startSearchingForGroups( sessionId, playerName, retriesLeft ); }
		} );
		return thisDeviceId;
	}

	/**
	 * This returns the first found group whose creator has that device address, or null if there
	 * is none.
	 */
	public WifiGroup getGroupCreatedBy( String creatorId ) {
		for( WifiGroup group : foundGroups ) {
			if( group.creator.id.equals( creatorId ) ) { return group; }
		}
		return null;
	}

	// asks the radio to join the creator's group as a client; the channel opens once connected
	public void connectToGroup( final WifiGroup group, int retries ) {
		currentGroup = group;
		WifiP2pConfig config = new WifiP2pConfig();
		// The creator's id is its P2P device address, taken from the advertising device.
		config.deviceAddress = group.creator.id;
		// An intent of 0 means this device least wants to own the group, so the creator keeps
		// ownership.
		config.groupOwnerIntent = 0;
		manager.connect( channel, config, new Request( "connect", retries ) {
			@Override
			public void onSuccess() {
				// Success here only means the request was accepted; the channel opens later from
				// the connection broadcast.
				group.creator.setStatus( OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTING );
				OriginJNIFunctions.originLocalPlayerChangedState( group.creator.name, group.creator.id, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTING );
			}

			@Override
			void retry( int retriesLeft ) { connectToGroup( group, retriesLeft ); }

			@Override
			void giveUp() {
				// Clearing the group makes a later connection broadcast return early instead of
				// opening a channel.
				currentGroup = null;
				matchError( "Error: could not connect to the group." );
			}
		} );
	}

	public void disconnectPlayerFromOthers( String id ) {
		if( currentGroup != null ) {
			currentGroup.disconnect( id );
		}
	}

	// no more players: stops advertising and searching and gives the engine the other players
	public void finishMatchmaking() {
		// Both stop requests are sent even when there is no current group.
		stopBroadcastingHostedGroup( 5 );
		stopSearchingForGroups( 5 );
		if( currentGroup == null ) {
			Log.e( TAG, "trying to finish matchmaking, but not in a group" );
			return;
		}
		// Only peers that completed the handshake count; a joiner sees just the owner, and the
		// owner sees each player that joined.
		ArrayList<WifiPeer> peers = currentGroup.getPeers();
		String[] ids = new String[peers.size()];
		String[] names = new String[peers.size()];
		String[] states = new String[peers.size()];
		for( int i = 0; i < peers.size(); ++i ) {
			ids[i] = peers.get( i ).id;
			names[i] = peers.get( i ).name;
			// Every state is sent as the connected constant, in decimal text.
			states[i] = String.valueOf( OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED );
		}
		OriginJNIFunctions.originOnRoomConnected( ids, names, states );
	}

	public void broadcastHostedGroup( int retries ) {
		// Requiring a hosted group guarantees the advertised port is the real listening port and
		// not the placeholder 0.
		if( currentGroup == null || !currentGroup.isHosted() ) {
			Log.e( TAG, "trying to broadcast a group, but not hosting one" );
			return;
		}
		Map<String, String> record = new HashMap<String, String>();
		record.put( "session", currentGroup.sessionId );
		record.put( "name", currentGroup.creator.name );
		// The port is written as decimal text and parsed back with Integer.parseInt by searchers.
		record.put( "port", String.valueOf( currentGroup.port ) );
		manager.addLocalService( channel, WifiP2pDnsSdServiceInfo.newInstance( SERVICE_INSTANCE, SERVICE_TYPE, record ), new Request( "addLocalService", retries ) {
			@Override
			public void onSuccess() {
				// the service is answered only while this device is discoverable
				manager.discoverPeers( channel, new Request( "discoverPeers", 0 ) );
			}

			@Override
			void retry( int retriesLeft ) { broadcastHostedGroup( retriesLeft ); }
		} );
	}

	public void stopBroadcastingHostedGroup( int retries ) {
		manager.clearLocalServices( channel, new Request( "clearLocalServices", retries ) {
			@Override
			void retry( int retriesLeft ) { stopBroadcastingHostedGroup( retriesLeft ); }
		} );
	}

	public void stopSearchingForGroups( int retries ) {
		// This is cleared first, so TXT records that arrive while stopping are ignored.
		searchSessionId = null;
		// With 0 retries, a failure to stop peer discovery is only logged.
		manager.stopPeerDiscovery( channel, new Request( "stopPeerDiscovery", 0 ) );
		manager.clearServiceRequests( channel, new Request( "clearServiceRequests", retries ) {
			@Override
			void retry( int retriesLeft ) { stopSearchingForGroups( retriesLeft ); }
		} );
	}

	// closes the current group's channels and server socket and forgets the groups found
	public void removeAllGroups() {
		if( currentGroup != null ) {
			currentGroup.close();
			currentGroup = null;
		}
		foundGroups.clear();
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();
		Log.d( TAG, "received " + action );
		if( WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals( action ) ) {
			// A missing extra reads as -1, which marks the radio unavailable.
			available = intent.getIntExtra( WifiP2pManager.EXTRA_WIFI_STATE, -1 ) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
		} else if( WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals( action ) ) {
			WifiP2pDevice device = intent.getParcelableExtra( WifiP2pManager.EXTRA_WIFI_P2P_DEVICE );
			// The device address becomes this player's id, the same value other devices see as
			// srcDevice.deviceAddress.
			thisDeviceId = device.deviceAddress;
			thisDeviceName = device.deviceName;
		} else if( WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals( action ) ) {
			manager.requestConnectionInfo( channel, new WifiP2pManager.ConnectionInfoListener() {
				@Override
				public void onConnectionInfoAvailable( WifiP2pInfo info ) {
					// This returns early after removeAllGroups, after a failed connect, or when no
					// group has formed.
					if( !info.groupFormed || currentGroup == null ) {
						return;
					}
					// the owner takes players at its group address; a client opens its channel to it
					if( !info.isGroupOwner ) {
						// Repeated broadcasts are harmless here because connectTo opens only one
						// channel.
						currentGroup.connectTo( info.groupOwnerAddress );
					} else if( !currentGroup.isHosted() ) {
						try {
							currentGroup.host( info.groupOwnerAddress );
						} catch( IOException e ) {
							// Returning skips the advertisement, since no port is listening.
							matchError( "Error: could not open the local match server." );
							return;
						}
						broadcastHostedGroup( 5 );
					}
				}
			} );
		}
		// peers changed: groups are found by their DNS-SD service, not from the peer list
	}

	@Override
	public void onDnsSdServiceAvailable( String instanceName, String registrationType, WifiP2pDevice srcDevice ) {
		// This is only logged; groups are recognised from their TXT records instead.
		Log.d( TAG, "service " + instanceName + " " + registrationType + " from " + srcDevice.deviceAddress );
	}

	// a group of the searched session is told to the engine once, as its creator being available
	@Override
	public void onDnsSdTxtRecordAvailable( String fullDomainName, Map<String, String> txtRecordMap, WifiP2pDevice srcDevice ) {
		// A record is skipped while not searching, when its session differs or is missing, or when
		// its creator is already in foundGroups.
		if( searchSessionId == null || !searchSessionId.equals( txtRecordMap.get( "session" ) ) || getGroupCreatedBy( srcDevice.deviceAddress ) != null ) {
			return;
		}
		// The creator's name and port come from the record, and this device's searchPlayerName is
		// kept for the handshake.
		WifiGroup group = new WifiGroup( searchSessionId, new WifiPeer( srcDevice.deviceAddress, txtRecordMap.get( "name" ), null ), Integer.parseInt( txtRecordMap.get( "port" ) ), searchPlayerName );
		group.creator.setStatus( OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_AVAILABLE );
		foundGroups.add( group );
		OriginJNIFunctions.originLocalPlayerChangedState( group.creator.name, group.creator.id, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_AVAILABLE );
	}

	/**
	 * Being static lets every Request subclass call it; the engine hears of the match end before
	 * the message.
	 */
	private static void matchError( String message ) {
		Log.e( TAG, message );
		OriginJNIFunctions.originOnMatchEnd( OriginNativeActivity.END_MATCH_REASON_ERROR );
		OriginJNIFunctions.originOnMatchMakingError( message );
	}

	// answers a radio request; a failed one is sent again, a second later, while retries are left
	private class Request implements WifiP2pManager.ActionListener {
		private String what;
		private int retries;

		/**
		 * retries counts the further attempts left after this one fails.
		 */
		Request( String _what, int _retries ) {
			what = _what;
			retries = _retries;
		}

		/**
		 * By default success does nothing; subclasses override it to chain the next request.
		 */
		@Override
		public void onSuccess() {}

		@Override
		public void onFailure( int reason ) {
			Log.e( TAG, what + " failed: " + reason + ", retries left: " + retries );
			// For example, a request made with 2 retries fails, runs retry(1), fails, runs
			// retry(0), fails, and then calls giveUp.
			if( retries > 0 ) {
				handler.postDelayed( new Runnable() {
					@Override
					public void run() { retry( retries - 1 ); }
				}, RETRY_DELAY_MS );
			} else {
				giveUp();
			}
		}

		/**
		 * These defaults do nothing, so a Request without overrides only logs its failures.
		 */
		void retry( int retriesLeft ) {}

		void giveUp() {}
	}
}

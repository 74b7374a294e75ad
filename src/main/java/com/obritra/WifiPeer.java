/*
 * Tracks one Wi-Fi Direct peer: its id and name, a status code, group flags, a count of connected
 * peers, a pending-disconnect mark, and the communication channel that stands for its connection.
 * A peer is built either from an explicit id and name or from a WifiP2pDevice, whose device
 * address becomes the id. Connection state rests on the channel alone: setChannel accepts one only
 * while none is held, disconnect closes and clears it, and the address is read from it, so a peer
 * without a channel reports a null address. Each status change is logged with a readable label.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiPeer {

    public static final String TAG = "wifi_peer";

    public String id;
    public String name;
    public boolean isGroupCreator;
    public boolean isGroupOwner;

    private int status; // one of OriginNativeActivity's LOCAL_MATCH_PLAYER_STATE_ values
    private WifiCommunicationChannel channel;
    /**
     * Only stored and returned here; the value comes from whoever calls setNumConnectedPeers.
     */
    private int numConnectedPeers;
    private boolean markedForDisconnect;

    public WifiPeer(String _id, String _name, String _ipAddress) {
        id = _id;
        name = _name;
        status = OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_UNAVAILABLE;

        isGroupCreator = false;
        isGroupOwner = false;
        channel = null;
        numConnectedPeers = 0;
        markedForDisconnect = false;
    }

    /**
     * This constructor leaves status at 0 (LOCAL_MATCH_PLAYER_STATE_UNAVAILABLE) and both group flags and the disconnect
     * mark false, since Java defaults the fields.
     */
    public WifiPeer( WifiP2pDevice wifiDevice ) {
        id = wifiDevice.deviceAddress;
        name = wifiDevice.deviceName;
        channel = null;
    }

    // is this peer connected? if connected, it has a non-null channel
    public boolean isConnected() {
        return (channel != null);
    }

    public void cancelMarkedDisconnect() {
        markedForDisconnect = false;
    }

    /**
     * Only sets a flag; the channel stays open until disconnect() is called, and
     * cancelMarkedDisconnect clears the mark again.
     */
    public void markForDisconnect() {
        markedForDisconnect = true;
    }

    public boolean isMarkedForDisconnect() {
        return markedForDisconnect;
    }

    public void setStatus( int newStatus ) {
        status = newStatus;

        // For example, setting the CONNECTED state logs "set peer status: " followed by the id and
        // "connected".
        Log.d( TAG, "set peer status: " + id + " " + getStatusString() );
    }

    public void disconnect() {
        // Clearing the channel after closing it makes isConnected return false and lets setChannel
        // accept a new channel.
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
    }

    public void setChannel( WifiCommunicationChannel _channel ) {
        // A second channel is refused and only logged, so the new one is left unattached; call
        // disconnect first to replace a channel.
        if (channel != null) {
            Log.e( TAG, "error, trying to set peer channel, but already has one" );
        } else {
            channel = _channel;
        }
    }

    public WifiCommunicationChannel getChannel() {
        return channel;
    }

    public String getAddress() {
        return (channel != null) ? (channel.address) : (null);
    }

    public int getNumConnectedPeers() { return numConnectedPeers; }

    public void setNumConnectedPeers( int num ) {
        numConnectedPeers = num;
    }

    /**
     * Any status that is not a LOCAL_MATCH_PLAYER_STATE_ value reads as "unknown".
     */
    private String getStatusString() {
        return (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_UNAVAILABLE) ? ("unavailable") : (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_AVAILABLE) ? ("available") : (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTING) ? ("connecting") : (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED) ? ("connected") : (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_DISCONNECTED) ? ("disconnected") : ("unknown");
    }

}

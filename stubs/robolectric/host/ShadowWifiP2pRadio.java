package host;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wi-Fi P2P radio (a device, not rebuilt): Robolectric's ShadowWifiP2pManager
 * plus the calls it leaves unimplemented, each answering its ActionListener with success on the
 * main looper. The radio keeps the advertised services and the DNS-SD listeners; what it finds
 * and joins are its events, which tests deliver through those listeners and as broadcasts.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
	public static WifiP2pManager.Channel channel;
	public static WifiP2pManager.DnsSdServiceResponseListener serviceListener;
	public static WifiP2pManager.DnsSdTxtRecordListener txtRecordListener;
	public static final List<WifiP2pServiceInfo> localServices = new ArrayList<>();

	@Implementation
	protected void setDnsSdResponseListeners( WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener servListener, WifiP2pManager.DnsSdTxtRecordListener txtListener ) {
		channel = c;
		serviceListener = servListener;
		txtRecordListener = txtListener;
		// This also clears the advertised services; the real setDnsSdResponseListeners only stores
		// the listeners.
		localServices.clear();
	}

	@Implementation
	protected void addLocalService( WifiP2pManager.Channel c, WifiP2pServiceInfo servInfo, WifiP2pManager.ActionListener listener ) {
		localServices.add( servInfo );
		answer( listener );
	}

	@Implementation
	protected void clearLocalServices( WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener ) {
		localServices.clear();
		answer( listener );
	}

	@Implementation
	protected void addServiceRequest( WifiP2pManager.Channel c, WifiP2pServiceRequest req, WifiP2pManager.ActionListener listener ) { answer( listener ); }

	@Implementation
	protected void clearServiceRequests( WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener ) { answer( listener ); }

	@Implementation
	protected void discoverServices( WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener ) { answer( listener ); }

	@Implementation
	protected void discoverPeers( WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener ) { answer( listener ); }

	@Implementation
	protected void stopPeerDiscovery( WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener ) { answer( listener ); }

	@Implementation
	protected void cancelConnect( WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener ) { answer( listener ); }

	private static void answer( final WifiP2pManager.ActionListener listener ) {
		// A null listener throws NullPointerException here; the real WifiP2pManager accepts null.
		new Handler( Looper.getMainLooper() ).post( listener::onSuccess );
	}
}

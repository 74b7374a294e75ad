package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the APK expansion downloader library's service marshaller: a proxy that turns the
 * client's calls into messages to the download service's Messenger.
 */
public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    public static final String PARAM_MESSENGER = "messenger";

    public static IDownloaderService CreateProxy( final Messenger msg ) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated( Messenger clientMessenger ) {
                Message m = Message.obtain( null, MSG_REQUEST_CLIENT_UPDATE );
                Bundle params = new Bundle();
                params.putParcelable( PARAM_MESSENGER, clientMessenger );
                m.setData( params );
                try {
                    msg.send( m );
                } catch( RemoteException e ) {
                    e.printStackTrace();
                }
            }
        };
    }
}

package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library's client marshaller: starts the download
 * service, and makes the client stub that binds to it and hands the service's messages (states,
 * progress) to the client.
 */
public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_NEW_STATE = "newState";
    public static final String PARAM_PROGRESS = "progress";
    public static final String PARAM_SPEED = "speed";
    /** The PendingIntent that brings the player back to the app, in the service's start intent. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Starts the service, which first asks for the licence. A download is required until one has
     * been delivered, and none ever was: only a licence names the files to fetch.
     */
    public static int startDownloadServiceIfRequired( Context context, PendingIntent notificationClient,
            Class<?> serviceClass ) throws NameNotFoundException {
        Intent start = new Intent( context, serviceClass );
        start.putExtra( EXTRA_PENDING_INTENT, notificationClient );
        context.startService( start );
        return LVL_CHECK_REQUIRED;
    }

    /** As above, for an intent (the retry alarm's) that carries the PendingIntent. */
    public static int startDownloadServiceIfRequired( Context context, Intent notificationClient,
            Class<?> serviceClass ) throws NameNotFoundException {
        return startDownloadServiceIfRequired( context,
                (PendingIntent) notificationClient.getParcelableExtra( EXTRA_PENDING_INTENT ), serviceClass );
    }

    public static IStub CreateStub( final IDownloaderClient client, final Class<?> serviceClass ) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger( new Handler( Looper.getMainLooper() ) {
                @Override
                public void handleMessage( Message msg ) {
                    Bundle data = msg.getData();
                    if( msg.what == MSG_ONDOWNLOADSTATE_CHANGED ) {
                        client.onDownloadStateChanged( data.getInt( PARAM_NEW_STATE ) );
                    } else if( msg.what == MSG_ONDOWNLOADPROGRESS ) {
                        // Progress comes as a long[] of total, done and time left here; the
                        // library sends a parcelled DownloadProgressInfo.
                        long[] p = data.getLongArray( PARAM_PROGRESS );
                        client.onDownloadProgress( new DownloadProgressInfo( p[0], p[1], p[2], data.getFloat( PARAM_SPEED ) ) );
                    }
                }
            } );

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected( ComponentName className, IBinder service ) {
                    client.onServiceConnected( new Messenger( service ) );
                }

                @Override
                public void onServiceDisconnected( ComponentName className ) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect( Context c ) {
                if( !mBound ) {
                    mBound = c.bindService( new Intent( c, serviceClass ), mConnection, Context.BIND_AUTO_CREATE );
                }
            }

            @Override
            public void disconnect( Context c ) {
                if( mBound ) {
                    c.unbindService( mConnection );
                    mBound = false;
                }
            }
        };
    }
}

package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the APK expansion downloader library's download service. Each start sets the retry
 * alarm for the app's alarm receiver, then asks Google Play's licence server which files the app
 * may fetch; that server's stand-in refuses every app, so the service ends in
 * STATE_FAILED_UNLICENSED and downloads nothing. Its state goes to the client that connects.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final long RETRY_DELAY_MS = 60 * 1000;

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger( new Handler( Looper.getMainLooper() ) {
        @Override
        public void handleMessage( Message msg ) {
            if( msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE ) {
                mClient = msg.getData().getParcelable( DownloaderServiceMarshaller.PARAM_MESSENGER );
                reportState();
            }
        }
    } );

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind( Intent intent ) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        PendingIntent notificationClient = intent == null ? null
                : (PendingIntent) intent.getParcelableExtra( DownloaderClientMarshaller.EXTRA_PENDING_INTENT );
        scheduleAlarm( notificationClient );
        setState( IDownloaderClient.STATE_FETCHING_URL );
        if( !LicenceServer.checkLicense( getPackageName() ) ) {
            Log.w( TAG, "the licence server refused " + getPackageName() );
            setState( IDownloaderClient.STATE_FAILED_UNLICENSED );
        }
        return START_NOT_STICKY;
    }

    /** Wakes the receiver getAlarmReceiverClassName() names later, to start this service again. */
    private void scheduleAlarm( PendingIntent notificationClient ) {
        Intent alarm = new Intent().setClassName( this, getAlarmReceiverClassName() );
        alarm.putExtra( DownloaderClientMarshaller.EXTRA_PENDING_INTENT, notificationClient );
        PendingIntent operation = PendingIntent.getBroadcast( this, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        AlarmManager alarms = (AlarmManager) getSystemService( ALARM_SERVICE );
        alarms.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, operation );
    }

    private void setState( int state ) {
        mState = state;
        reportState();
    }

    private void reportState() {
        if( mClient == null ) {
            return;
        }
        Message m = Message.obtain( null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED );
        Bundle data = new Bundle();
        data.putInt( DownloaderClientMarshaller.PARAM_NEW_STATE, mState );
        m.setData( data );
        try {
            mClient.send( m );
        } catch( RemoteException e ) {
            e.printStackTrace();
        }
    }

    /** Stand-in for Google Play's licence server: it grants no app a licence. */
    private static final class LicenceServer {
        static boolean checkLicense( String packageName ) {
            // Always false and ignores packageName, unlike Google Play, whose answer depends on
            // the app's licence.
            return false;
        }
    }
}

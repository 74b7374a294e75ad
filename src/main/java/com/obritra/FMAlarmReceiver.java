/*
 * Receives the download library's alarm broadcast and asks it to restart FMDownloaderService if
 * the expansion-file download still needs to run.
 */
package com.obritra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class FMAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent ) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired( context, intent, FMDownloaderService.class );
        } catch( PackageManager.NameNotFoundException e ) {
            // A failed package lookup is only printed, so the receiver returns without starting
            // the service.
            e.printStackTrace();
        }
    }
}

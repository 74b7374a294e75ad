/*
 * Configures the expansion-file downloader service with its licence key, the app's salt from
 * AppVars, and FMAlarmReceiver as the receiver that restarts it.
 */
package com.obritra;

import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FMDownloaderService extends DownloaderService {

    @Override public String getPublicKey() { return "YOUR_LICENSE_PUBLIC_KEY"; }

    @Override public byte[] getSALT() { return AppVars.SALT; }

    @Override public String getAlarmReceiverClassName() { return FMAlarmReceiver.class.getName(); }
}

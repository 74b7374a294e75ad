package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library's service interface: the one request the
 * client makes, naming the Messenger that shall receive the service's states and progress.
 */
public interface IDownloaderService {
    /**
     * Unlike the library's interface, this stub has no pause, continue or abort requests.
     */
    void onClientUpdated( Messenger clientMessenger );
}

package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library's client stub: binds to the download service
 * and receives its messages on its Messenger.
 */
public interface IStub {
    Messenger getMessenger();

    void connect( Context c );

    void disconnect( Context c );
}

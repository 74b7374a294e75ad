/*
 * Application subclass that adds nothing beyond the default startup.
 */
package com.obritra;

import android.app.Application;

public class OriginApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}

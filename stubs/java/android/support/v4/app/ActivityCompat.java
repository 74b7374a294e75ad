package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat (the registry's support-v4 r7 lacks these
 * calls): hands on to the framework's own runtime permission calls.
 */
public class ActivityCompat {
    /**
     * Calls the API 23 method directly; the library also handles older releases.
     */
    public static void requestPermissions( Activity activity, String[] permissions, int requestCode ) {
        activity.requestPermissions( permissions, requestCode );
    }

    public static boolean shouldShowRequestPermissionRationale( Activity activity, String permission ) {
        return activity.shouldShowRequestPermissionRationale( permission );
    }
}

/*
 * Tracks the app's runtime permissions in a shared static list and drives the request cycle.
 * checkPermissions collects each ungranted permission into permissionsToAskFor and, when a
 * required one is missing, shows an explanation dialog through OriginNativeActivity.
 * onRequestPermissionsResult then updates the cached states from the system's answer. It either
 * runs the check again or, once every required permission is granted, calls
 * allPermissionsGrantedContinue a single time.
 */
package com.obritra;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FMPermissionHelper {
    public static final String TAG = "FMPermissionHelper";
    /**
     * Must be filled before checkPermissions runs; with an empty list, checkPermissions returns
     * true at once.
     */
    public static List<FMPermission> permissions = new ArrayList<>();
    /**
     * Rebuilt on each checkPermissions call; it holds the names of all ungranted permissions,
     * optional ones included.
     */
    public static List<String> permissionsToAskFor;

    /**
     * The only request code onRequestPermissionsResult handles; any other code returns false.
     */
    public static final int REQUEST_PERMISSIONS = 1;
    /**
     * Keeps allPermissionsGrantedContinue to one call per process, even if grant results arrive
     * more than once.
     */
    private static boolean requiredPermissionsStarted = false;

    /**
     * Linear search by exact name; returns the first match, or null if no permission with that
     * name was registered.
     */
    public static FMPermission getPermission( String name ) {
        for( FMPermission p : permissions ) {
            if( p.getName().equals( name ) ) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns true whenever no required permission is missing, even if optional ones are. For
     * example, with all required permissions granted and one optional one denied, it returns true
     * and shows no dialog. showDismissedWarning adds the App Info note.
     */
    public static boolean checkPermissions( boolean showDismissedWarning ) {
        boolean allRequiredPermissionsGranted = true;

        permissionsToAskFor = new ArrayList<>();
        for( FMPermission p : permissions ) {
            if( !p.isGranted() ) {
                if( p.isRequired() ) { allRequiredPermissionsGranted = false; }
                permissionsToAskFor.add( p.getName() );
            }
        }
        if( !permissionsToAskFor.isEmpty() && !allRequiredPermissionsGranted ) {
            String explanationMessage = "This app will request the following permissions:\n";
            explanationMessage += "storage (REQUIRED): access game files\n";
            explanationMessage += "contacts (optional): google play features (cloud, leaderboards, etc)\n";
            // The phone line appears only when READ_PHONE_STATE is in the registered list.
            if( getPermission( Manifest.permission.READ_PHONE_STATE ) != null ) {
                explanationMessage += "phone (optional): app can handle itself when incoming phone calls occur\n";
            }
            if( showDismissedWarning ) {
                explanationMessage += "NOTE: you can enable the required permissions manually via 'App Info'";
            }
            // After the dialog is shown, false tells the caller to wait for a later permission
            // result before continuing.
            OriginNativeActivity.showPermissionDialog( explanationMessage );
            return false;
        }
        return true;
    }

    /**
     * Returns true when the request code was handled. The permissions and grantResults arrays are
     * parallel, and the permissions parameter hides the static list, so the static list is reached
     * through the class name below.
     */
    public static boolean onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
        Log.d( TAG, "got permission results" );
        boolean requiredPermissionDenied = false;
        boolean requiredPermissionDeniedForever = false;

        switch( requestCode ) {
            case REQUEST_PERMISSIONS: {
                for( int i = 0; i < permissions.length; ++i ) {
                    String permission = permissions[i];
                    FMPermission perm = FMPermissionHelper.getPermission( permission );
                    if( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                        Log.d( TAG, "granted permission: " + permission );
                        perm.setIsGranted( true );
                    } else {
                        Log.d( TAG, "denied permission: " + permission );
                        if( perm.isRequired() ) {
                            requiredPermissionDenied = true;
                            // A denial where no rationale should be shown is treated as permanent,
                            // which switches on the App Info note in the next check.
                            if( !ActivityCompat.shouldShowRequestPermissionRationale( OriginNativeActivity.nativeActivity, perm.getName() ) ) {
                                requiredPermissionDeniedForever = true;
                            } else {
                                requiredPermissionDeniedForever = false;
                            }
                        }
                    }
                }

                if( requiredPermissionDenied ) {
                    Log.e( TAG, "required permissions denied" );
                    if( requiredPermissionDeniedForever ) {
                        Log.e( TAG, "required permissions dismissed forever" );
                    }
                    // Runs the check again; a required permission is still missing, so the dialog
                    // reappears.
                    FMPermissionHelper.checkPermissions( requiredPermissionDeniedForever );
                } else {
                    // Scans the whole static list, not just this result, because permissions
                    // granted earlier are not included in it.
                    boolean allRequiredGranted = true;
                    for( FMPermission p : FMPermissionHelper.permissions ) {
                        if( p.isRequired() && !p.isGranted() ) {
                            allRequiredGranted = false;
                        }
                    }
                    // all required are granted
                    if( allRequiredGranted && !requiredPermissionsStarted ) {
                        requiredPermissionsStarted = true;
                        OriginNativeActivity.nativeActivity.allPermissionsGrantedContinue();
                    }
                }
                return true;
            }

            default: {
                return false;
            }
        }
    }
}

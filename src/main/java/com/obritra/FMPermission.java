/*
 * Holds one runtime permission's name, its description, and whether the app requires it, along
 * with a cached grant state.
 */
package com.obritra;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class FMPermission {
    private String name;
    private String description;
    private boolean granted;
    private boolean required;

    public FMPermission( String _name, String _description, boolean _required ) {
        name = _name;
        description = _description;
        required = _required;
        // The grant state is read once, at construction, so OriginNativeActivity.nativeActivity
        // must already be set; later changes arrive only through setIsGranted.
        granted = ContextCompat.checkSelfPermission( OriginNativeActivity.nativeActivity, name ) == PackageManager.PERMISSION_GRANTED;
    }

    public void setIsGranted( boolean val ) { granted = val; }

    public boolean isGranted() { return granted; }

    public String getName() { return name; }

    public boolean isRequired() { return required; }

}

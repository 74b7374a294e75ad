/*
 * TV activity that stores itself in OriginNativeActivity.nativeActivity before the shared startup
 * runs.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

public class OriginNativeActivityTV extends OriginNativeActivity {

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate( Bundle state ) {
        OriginNativeActivity.nativeActivity = this;
		super.onCreate( state );
	}

}

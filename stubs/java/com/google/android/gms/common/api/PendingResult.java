package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for Play services' PendingResult: the result the service gave, handed to a callback on the main thread or by await(). */
public class PendingResult<R> {
	private final R result;

	public PendingResult( R result ) { this.result = result; }

	/**
	 * Gives the result at once here; Play services blocks and refuses await() on the main thread.
	 */
	public R await() { return result; }

	public void setResultCallback( final ResultCallback<R> callback ) {
		new Handler( Looper.getMainLooper() ).post( () -> callback.onResult( result ) );
	}
}

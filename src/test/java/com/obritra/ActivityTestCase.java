package com.obritra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import host.ShadowOriginJNIFunctions;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * Launches the real activity as Android does and reads what the engine was told. The app's
 * statics outlive a test in Robolectric's sandbox, so each test starts from a fresh registry.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestCase {
	protected ActivityController<OriginNativeActivityHandheld> controller;
	protected OriginNativeActivity activity;
	protected final Application app = RuntimeEnvironment.getApplication();
	protected ServiceController<FMDownloaderService> downloaderService;

	@Before
	public void clearAppStatics() {
		// The statics survive from the previous test in the same sandbox.
		ShadowOriginJNIFunctions.reset();
		FMPermissionHelper.permissions.clear();
		// Left true by an earlier test, this would satisfy awaits on the try-again dialog at once.
		OriginNativeActivity.obbTryAgainShowing = false;
	}

	/** As Android would, the app's downloader service runs and answers its bind. */
	@Before
	public void runDownloaderService() {
		Intent bind = new Intent( app, FMDownloaderService.class );
		downloaderService = Robolectric.buildService( FMDownloaderService.class ).create();
		// Without this registration, the activity's bind to the downloader service would get no
		// binder.
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind, bind.getComponent(), downloaderService.get().onBind( bind ) );
	}

	/** Creates, starts and resumes the activity with the storage permissions granted. */
	protected OriginNativeActivity launch() {
		// Granted before setup, so the activity's create sees them already held.
		shadowOf( app ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		return launchAsIs();
	}

	/** Creates, starts and resumes the activity with the permissions granted so far. */
	protected OriginNativeActivity launchAsIs() {
		// setup() takes the activity through create, start and resume as a launch would.
		controller = Robolectric.buildActivity( OriginNativeActivityHandheld.class ).setup();
		activity = controller.get();
		// Also runs work the activity posted while starting.
		idle();
		return activity;
	}

	/** Runs what the main thread has queued. */
	protected static void idle() { shadowOf( Looper.getMainLooper() ).idle(); }

	/** The arguments of each call the engine received under that name. */
	protected static List<Object[]> engine( String name ) { return ShadowOriginJNIFunctions.callsTo( name ); }
}

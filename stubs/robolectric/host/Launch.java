/*
 * Starts the app under Robolectric once per activity type and acts as the player until the
 * engine's originStart is recorded, the expansion-file retry dialog shows, or ten minutes pass.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.obritra.FMDownloaderService;
import com.obritra.FMPermissionHelper;
import com.obritra.OriginNativeActivity;
import com.obritra.OriginNativeActivityHandheld;
import com.obritra.OriginNativeActivityTV;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * The start, as Android's host here (Robolectric) runs it; no test. It starts the app as Android
 * does: OriginApplication, then OriginNativeActivityHandheld and, in a second run,
 * OriginNativeActivityTV, each created, started and resumed, with the store's billing service bound
 * and the app's downloader service started and bound; the player allows the storage permissions.
 * It prints each dialog as the player sees it, and ShadowOriginJNIFunctions each call the engine
 * receives. Run: mvn -q test -Dtest=Launch [-Dobb=DIR], DIR holding the expansion files.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Launch {
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final Application app = RuntimeEnvironment.getApplication();
	private final Set<String> seen = new HashSet<>();

	@Test
	public void handheld() throws Exception { run( OriginNativeActivityHandheld.class ); }

	@Test
	public void tv() throws Exception { run( OriginNativeActivityTV.class ); }

	private void run( Class<? extends OriginNativeActivity> type ) throws Exception {
		System.out.println( "== " + app.getClass().getName() + " starts " + type.getName() );
		// a new process: the app's statics start anew
		ShadowOriginJNIFunctions.reset();
		FMPermissionHelper.permissions.clear();
		Field permissionsStarted = FMPermissionHelper.class.getDeclaredField( "requiredPermissionsStarted" );
		permissionsStarted.setAccessible( true );
		permissionsStarted.set( null, false );
		OriginNativeActivity.obbTryAgainShowing = false;

		Intent billing = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		ComponentName store = new ComponentName( "com.android.vending", StoreBillingService.class.getName() );
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( billing, store, new StoreBillingService( app ) );
		Intent bind = new Intent( app, FMDownloaderService.class );
		ServiceController<FMDownloaderService> downloader = Robolectric.buildService( FMDownloaderService.class ).create();
		// Binding to the downloader hands back the binder of a service Robolectric built here, not
		// one the system starts.
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind, bind.getComponent(), downloader.get().onBind( bind ) );

		String obbDir = System.getProperty( "obb" );
		File[] obbs = obbDir == null ? null : new File( obbDir ).listFiles();
		for( File obb : obbs == null ? new File[0] : obbs ) {
			File target = new File( Helpers.generateSaveFileName( app, obb.getName() ) );
			target.getParentFile().mkdirs();
			Files.copy( obb.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
		}

		ActivityController<? extends OriginNativeActivity> controller = Robolectric.buildActivity( type ).setup();
		ShadowActivity activity = shadowOf( controller.get() );
		int starts = 0;
		// Under Robolectric nothing runs the main looper by itself, unlike Android, so each pass
		// idles it by hand.
		for( long end = System.currentTimeMillis() + 600000; System.currentTimeMillis() < end; Thread.sleep( 10 ) ) {
			shadowOf( Looper.getMainLooper() ).idle();
			printDialogs();
			if( !ShadowOriginJNIFunctions.callsTo( "originStart" ).isEmpty() || OriginNativeActivity.obbTryAgainShowing ) { break; }
			if( OriginNativeActivity.permissionDialog.isShowing() ) {
				System.out.println( "player presses OK" );
				OriginNativeActivity.permissionDialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
				shadowOf( Looper.getMainLooper() ).idle();
				ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
				int[] results = new int[asked.requestedPermissions.length];
				for( int i = 0; i < results.length; ++i ) {
					boolean storage = asked.requestedPermissions[i].equals( STORAGE[0] ) || asked.requestedPermissions[i].equals( STORAGE[1] );
					results[i] = storage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
					System.out.println( "player " + ( storage ? "allows " : "denies " ) + asked.requestedPermissions[i] );
				}
				// Robolectric grants permissions only through this call, not through the request
				// dialog as Android does.
				shadowOf( app ).grantPermissions( STORAGE );
				controller.get().onRequestPermissionsResult( asked.requestCode, asked.requestedPermissions, results );
				printDialogs();
			}
			// Robolectric does not run started services, so only downloader starts are replayed
			// here by hand.
			for( Intent started; ( started = shadowOf( app ).getNextStartedService() ) != null; ) {
				if( started.hasExtra( DownloaderClientMarshaller.EXTRA_PENDING_INTENT ) ) { downloader.withIntent( started ).startCommand( 0, ++starts ); }
			}
		}
		printDialogs();
		controller.pause().stop().destroy();
	}

	private void printDialogs() {
		for( Dialog dialog : ShadowDialog.getShownDialogs() ) {
			if( dialog.isShowing() && dialog instanceof AlertDialog ) {
				String text = "dialog: " + shadowOf( (AlertDialog) dialog ).getTitle() + ": " + shadowOf( (AlertDialog) dialog ).getMessage();
				if( seen.add( System.identityHashCode( dialog ) + text ) ) { System.out.println( text ); }
			}
		}
	}
}

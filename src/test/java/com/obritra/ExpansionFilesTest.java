/*
 * Each test puts expansion files straight into the emulated obb folder under the names obb()
 * builds, launches or drives the activity, then reads the engine registry, the obb dialogs and the
 * resource folder. Background work is waited on with await, which also drains the main looper so
 * results posted there are delivered. expansionFiles and zeros build full-size archives without
 * writing their zero bytes, and zip builds small archives for the unpack tests.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The expansion files: verify, download with the licence refused, the retry alarm, unpack. */
public class ExpansionFilesTest extends ActivityTestCase {
	private static final String PACKAGE = "com.obritra.adventurecompany";

	@Test
	public void presentFilesAreVerifiedOnceThenTheEngineStarts() throws Exception {
		// The second launch asserts right away, with no await, so verified files must start the
		// engine without another long check.
		expansionFiles();
		launch();
		await( () -> !engine( "originStart" ).isEmpty() );
		assertTrue( shadowOf( OriginNativeActivity.obbDialog ).getMessage().toString().contains( "Verifying files: " ) );
		assertFalse( OriginNativeActivity.obbDialog.isShowing() );
		// There is one marker per verified expansion file.
		assertEquals( 2, count( ".verified" ) );
		launch();
		assertEquals( 2, engine( "originStart" ).size() );
	}

	@Test
	public void aCorruptEntryAsksToTryAgain() throws Exception {
		expansionFiles();
		// Changing one byte inside the main file's zero entry makes its CRC fail.
		try( RandomAccessFile raf = new RandomAccessFile( obb( true ), "rw" ) ) { raf.seek( 4096 ); raf.write( 1 ); }
		launch();
		await( () -> OriginNativeActivity.obbTryAgainShowing );
		assertEquals( "Downloaded expansion files are invalid. Please try again. Error: crc mismatch: 0", tryAgainText() );
		assertTrue( engine( "originStart" ).isEmpty() );
	}

	@Test
	public void missingFilesAreDownloadedButTheLicenceIsRefused() {
		launch();
		// With no expansion files, launching must ask once for the downloader service with its
		// pending intent.
		assertEquals( 1, runStartedServices() );
		String refused = "Error downloading files: 15 : Download failed: this app is not licensed to you";
		assertEquals( refused, tryAgainText() );
		// Tapping the positive button should start a second download that is refused the same way,
		// leaving the dialog up.
		OriginNativeActivity.obbTryAgainDialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		idle();
		assertEquals( 1, runStartedServices() );
		assertTrue( OriginNativeActivity.obbTryAgainDialog.isShowing() );
		assertEquals( refused, tryAgainText() );
	}

	@Test
	public void theRetryAlarmStartsTheServiceAgain() throws Exception {
		// Starting the service without the activity should schedule an alarm; sending that alarm's
		// PendingIntent must start the service again.
		downloaderService.startCommand( 0, 1 );
		shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) ).getNextScheduledAlarm().operation.send();
		idle();
		Intent started = shadowOf( app ).getNextStartedService();
		assertEquals( FMDownloaderService.class.getName(), started.getComponent().getClassName() );
	}

	@Test
	public void unpackExtractsTheListedFilesAndStartsTheEngine() throws Exception {
		launch();
		String dir = OriginNativeActivity.getResourceDir();
		new File( dir, "old.dat" ).createNewFile();
		new File( dir, "keep.log" ).createNewFile();
		// filelist.txt lists only a.txt, so b.txt in the patch file is skipped and old.dat is
		// removed, while the .log file survives.
		zip( obb( true ), "filelist.txt", "a.txt\n", "a.txt", "A" );
		zip( obb( false ), "b.txt", "B" );
		activity.obbDownloader.unpack();
		await( () -> !engine( "originStart" ).isEmpty() );
		assertEquals( 1, new File( dir, "a.txt" ).length() );
		assertFalse( new File( dir, "b.txt" ).exists() );
		assertFalse( new File( dir, "old.dat" ).exists() );
		assertTrue( new File( dir, "keep.log" ).exists() );
		// keep.log is one of the three, so the unpack leaves two more .log files.
		assertEquals( 3, count( ".log" ) );
	}

	@Test
	public void withoutAFileListTheUnpackDeletesNothing() throws Exception {
		launch();
		String dir = OriginNativeActivity.getResourceDir();
		new File( dir, "old.dat" ).createNewFile();
		zip( obb( true ), "a.txt", "A" );
		zip( obb( false ), "b.txt", "B" );
		activity.obbDownloader.unpack();
		await( () -> !engine( "originStart" ).isEmpty() );
		assertTrue( new File( dir, "a.txt" ).exists() && new File( dir, "b.txt" ).exists() && new File( dir, "old.dat" ).exists() );
	}

	@Test
	public void anEntryOutsideTheResourceFolderFailsTheUnpack() throws Exception {
		launch();
		// An entry name that climbs out of the resource folder must fail the unpack, write nothing
		// outside it, leave no .log files and not start the engine.
		zip( obb( true ), "../evil.txt", "x" );
		activity.obbDownloader.unpack();
		await( () -> OriginNativeActivity.obbTryAgainShowing );
		assertEquals( "Error unpacking expansion files.", tryAgainText() );
		assertFalse( new File( OriginNativeActivity.getResourceDir() + "../evil.txt" ).exists() );
		assertEquals( 0, count( ".log" ) );
		assertTrue( engine( "originStart" ).isEmpty() );
	}

	@Test
	public void theEngineGetsBothExpansionFilePaths() {
		launch();
		// The launch must report exactly the paths obb() builds.
		assertEquals( obb( true ).getPath(), OriginNativeActivity.getMainObb() );
		assertEquals( obb( false ).getPath(), OriginNativeActivity.getPatchObb() );
	}

	private static File obb( boolean main ) {
		// The name joins the main or patch prefix and version with the package, under
		// Android/obb/<package>.
		String name = ( main ? "main.100014." : "patch.100034." ) + PACKAGE + ".obb";
		return new File( Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/" + name );
	}

	/** Both expansion files at their exact sizes: one stored entry of zeros each, written sparse. */
	private static void expansionFiles() throws IOException {
		for( boolean main : new boolean[] { true, false } ) {
			long size = main ? 128871057 : 5564967;
			// zeros with n = 0 gives the length L of an archive whose single entry is empty. The
			// second call stores size − L zero bytes, and a stored entry adds exactly n bytes
			// while the headers keep their length, so the file ends at exactly size.
			zeros( obb( main ), size - zeros( obb( main ), 0 ) );
			assertEquals( size, obb( main ).length() );
		}
	}

	private static long zeros( File f, long n ) throws IOException {
		f.getParentFile().mkdirs();
		try( RandomAccessFile raf = new RandomAccessFile( f, "rw" ) ) {
			// Truncating first discards the earlier archive, so the seeks below leave holes rather
			// than old bytes.
			raf.setLength( 0 );
			ZipOutputStream out = new ZipOutputStream( new OutputStream() {
				@Override public void write( int b ) throws IOException { raf.write( b ); }
				@Override public void write( byte[] b, int off, int len ) throws IOException {
					// A chunk with any nonzero byte is written whole; an all-zero chunk is skipped
					// by seeking forward, which keeps the file sparse.
					for( int i = off; i < off + len; i++ ) { if( b[i] != 0 ) { raf.write( b, off, len ); return; } }
					raf.seek( raf.getFilePointer() + len );
				}
			} );
			ZipEntry e = new ZipEntry( "zeros" );
			byte[] buf = new byte[1 << 20];
			CRC32 crc = new CRC32();
			// A stored entry needs its CRC and size set before putNextEntry, so the CRC of n zeros
			// is computed first, in chunks of 1 MiB.
			for( long left = n; left > 0; left -= buf.length ) { crc.update( buf, 0, (int) Math.min( left, buf.length ) ); }
			e.setMethod( ZipEntry.STORED );
			e.setSize( n );
			e.setCrc( crc.getValue() );
			out.putNextEntry( e );
			for( long left = n; left > 0; left -= buf.length ) { out.write( buf, 0, (int) Math.min( left, buf.length ) ); }
			out.finish();
			// If the last output was a seek, the file would be shorter than the write position;
			// setting the length makes the holes count.
			raf.setLength( raf.getFilePointer() );
			return raf.length();
		}
	}

	/** A zip of the given entries, each a name followed by its text. */
	private static void zip( File f, String... entries ) throws IOException {
		f.getParentFile().mkdirs();
		try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( f ) ) ) {
			for( int i = 0; i < entries.length; i += 2 ) {
				out.putNextEntry( new ZipEntry( entries[i] ) );
				out.write( entries[i + 1].getBytes() );
			}
		}
	}

	/** Runs onStartCommand for each start of the service the app asked for; gives how many. */
	private int runStartedServices() {
		int n = 0;
		// This drains every start the app requested, using an increasing start id for each one
		// that runs.
		for( Intent i; ( i = shadowOf( app ).getNextStartedService() ) != null; ) {
			// the starts carry the PendingIntent; bindService's intents are listed here too
			if( i.hasExtra( DownloaderClientMarshaller.EXTRA_PENDING_INTENT ) ) { downloaderService.withIntent( i ).startCommand( 0, ++n ); }
		}
		idle();
		return n;
	}

	private static String tryAgainText() {
		return shadowOf( OriginNativeActivity.obbTryAgainDialog ).getMessage().toString();
	}

	private static int count( String suffix ) {
		int n = 0;
		// Only names directly in the resource folder are counted.
		for( String name : new File( OriginNativeActivity.getResourceDir() ).list() ) { if( name.endsWith( suffix ) ) n++; }
		return n;
	}

	/** Runs the main thread until done holds, while the app's background tasks work (up to 20 s). */
	private static void await( BooleanSupplier done ) throws InterruptedException {
		// Each pass sleeps 10 ms and then runs the queued main-thread work; the assertion fails if
		// the condition still does not hold after 2000 passes.
		for( int i = 0; i < 2000 && !done.getAsBoolean(); i++ ) { Thread.sleep( 10 ); idle(); }
		assertTrue( done.getAsBoolean() );
	}
}

/*
 * Makes sure the app's main and patch expansion (OBB) archives are present and intact before the
 * game starts, and extracts them into the resource directory. download checks both files for
 * presence and expected size. If either is missing it starts FMDownloaderService and registers
 * this object as its client, and the service's state callbacks lead to verifyObb once the download
 * completes; if both are present it calls verifyObb directly. verifyObb checks every archive
 * entry's CRC32 on a background task, and unpack extracts the archives and deletes top-level
 * resource files not named in filelist.txt; each calls startOrigin on success or shows a try-again
 * message on failure. Finished work is remembered per OBB through empty marker files in the
 * resource directory, so later runs skip it.
 */
package com.obritra;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The downloader library calls onServiceConnected, onDownloadStateChanged and onDownloadProgress
 * on the instance passed to CreateStub. That instance's fields (the stub, the service proxy and
 * downloadFinished) therefore carry state across those callbacks.
 */
public class ObbDownloader implements IDownloaderClient 
{
	public static final String TAG = "obb";

	// client stub for handling service and messages from service
	public IStub mDownloaderClientStub;
	// handle to download service
	public IDownloaderService mRemoteService;

	// main/patch versions and sizes, indexed by the AppVars OBB_TYPE_ values; OBB_TYPE_TO_USE picks the one in use
	private static final OBBFile[] obbFiles = {
	          new OBBFile(AppVars.mainObbVersion_astc, AppVars.mainObbSize_astc, AppVars.patchObbVersion_astc, AppVars.patchObbSize_astc),
	          new OBBFile(AppVars.mainObbVersion_pvr, AppVars.mainObbSize_pvr, AppVars.patchObbVersion_pvr, AppVars.patchObbSize_pvr),
	          new OBBFile(AppVars.mainObbVersion_atc, AppVars.mainObbSize_atc, AppVars.patchObbVersion_atc, AppVars.patchObbSize_atc),
	          new OBBFile(AppVars.mainObbVersion_dxt, AppVars.mainObbSize_dxt, AppVars.patchObbVersion_dxt, AppVars.patchObbSize_dxt),
	          new OBBFile(AppVars.mainObbVersion_etc, AppVars.mainObbSize_etc, AppVars.patchObbVersion_etc, AppVars.patchObbSize_etc),
            };
          
	/**
	 * Only the obbFiles entry of AppVars.OBB_TYPE_TO_USE is used; the others are not read anywhere in this class.
	 */
	private static final int obbMainVersion = obbFiles[AppVars.OBB_TYPE_TO_USE].mainVersion;
	/**
	 * These constants are computed once, at class load, from the obbFiles row chosen by
	 * AppVars.OBB_TYPE_TO_USE. The array has five rows, so a value outside 0..4 makes class
	 * initialization fail with ArrayIndexOutOfBoundsException.
	 */
	private static final long obbMainSize = obbFiles[AppVars.OBB_TYPE_TO_USE].mainSize;
	private static final int obbPatchVersion = obbFiles[AppVars.OBB_TYPE_TO_USE].patchVersion;
	private static final long obbPatchSize = obbFiles[AppVars.OBB_TYPE_TO_USE].patchSize;
	
	/**
	 * The order is relied on: index 0 is the main file and index 1 the patch file, as getMainObb
	 * and getPatchObb assume. Every check loop walks both entries, so both files must be present
	 * with the listed sizes.
	 */
	private static final XAPKFile[] xAPKS = {
			new XAPKFile(
					true, // true signifies a main file
					obbMainVersion, // the version of the APK that the file was uploaded
															// against
					obbMainSize // the length of the file in bytes
			), 
			new XAPKFile(
					false, // false signifies a patch file
					obbPatchVersion, obbPatchSize) // file size in bytes
		};

	/**
	 * Builds the expected file name from the main entry's version and returns its full path in the
	 * downloader library's save directory; the file need not exist yet.
	 */
	public String getMainObb()
	{
		XAPKFile xf = xAPKS[0];
		String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain,
				xf.mFileVersion);
		return Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
	}

	/**
	 * Same as getMainObb, but for the patch entry xAPKS[1].
	 */
	public String getPatchObb()
	{
		XAPKFile xf = xAPKS[1];
		String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain,
				xf.mFileVersion);
		return Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
	}

	/**
	 * Starts the download service if the expansion files are missing,
	 * otherwise verifies the files already present.
	 * 
	 * @return false if the download could not be started.
	 */
	public boolean download()
	{
		// On the branch where the files are already present, result stays true and verifyObb only
		// starts a background task, so true here does not mean the files passed verification.
		boolean result = true;
		if(!expansionFilesDelivered())
		{
			Log.e(TAG, "expansion files do not exist");
			try {
				OriginNativeActivity.showObbMessage("Initializing...");
				
				Intent launchIntent = OriginNativeActivity.nativeActivity.getIntent();
				// The notification reopens this activity class with the launch intent's action and
				// categories copied over. NEW_TASK with CLEAR_TOP brings back an existing instance
				// instead of stacking a new one.
				Intent intentToLaunchThisActivityFromNotification = new Intent(OriginNativeActivity.nativeActivity,
						OriginNativeActivity.nativeActivity.getClass());
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
				
				if (launchIntent.getCategories() != null)
				{
					for (String category : launchIntent.getCategories())
					{
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}
				else
				{
					Log.e(TAG, "launchIntent.getCategories() is null");
				}
				
				// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
				// replaces its extras rather than creating a second one.
				PendingIntent pendingIntent = PendingIntent.getActivity(OriginNativeActivity.nativeActivity, 0,
						intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Log.d(TAG, "start the downloader service");
				// This branch runs only when the local files are missing or the wrong size, so a
				// NO_DOWNLOAD_REQUIRED answer is treated below as the files being unavailable.
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(OriginNativeActivity.nativeActivity,
						pendingIntent, FMDownloaderService.class);
				Log.d(TAG, "done starting the downloader service");
				
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				{
					Log.d(TAG, "connect download service");
					OriginNativeActivity.obbTryAgainDialog.dismiss();
					// The stub must exist before onServiceConnected fires, because that callback
					// hands the stub's messenger to the service.
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, FMDownloaderService.class);
					mDownloaderClientStub.connect(OriginNativeActivity.nativeActivity);
					Log.d(TAG, "done with mDownloaderClientStub.connect call");
				}
				else
				{
					Log.d(TAG, "New expansion files are needed, but are currently unavailable for download. Please try again later.");
					OriginNativeActivity.showObbTryAgainMessage("New expansion files are needed, but are currently unavailable for download. Please try again later.");
					result = false;
				}
			} catch (PackageManager.NameNotFoundException e1) {
				Log.e(TAG, "Cannot find own package! MAYDAY!");
				e1.printStackTrace();
				result = false;
			}
		}
		else
		{
			verifyObb();
		}
		return result;
	}

	/**
	 * Go through each of the Expansion APK files defined in the project and
	 * determine if the files are present and match the required size.
	 * 
	 * @return true if they are present.
	 */
	public boolean expansionFilesDelivered() {
	    // Returns false at the first file that is missing or has a different size. Passing false
	    // as the last argument leaves a mismatched file on disk.
	    for (XAPKFile xf : xAPKS) {
	    	String expansionName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity,
	                xf.mIsMain, xf.mFileVersion);
	        boolean expansionExists = Helpers.doesFileExist(OriginNativeActivity.nativeActivity, expansionName,
	                xf.mFileSize, false);
	        Log.v(TAG, "testing if obb file exists: " + expansionName + ", size: " + xf.mFileSize + ", exists: " + expansionExists);
	        if (!expansionExists) {
	            return false;
	        }
	    }
	    return true;
	}
	
	@Override
	public void onServiceConnected(Messenger m) {
		// Registering the client messenger is what lets the service send state and progress
		// messages to this object.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Set on the first STATE_COMPLETED, so repeated completion notices start only one verification
	 * task.
	 */
	private boolean downloadFinished = false;
	
	@Override
	public void onDownloadStateChanged(final int newState) {
		// Once both files are present, every state other than STATE_COMPLETED is ignored and shows
		// no message.
		if (!expansionFilesDelivered() || newState == STATE_COMPLETED) {
			// The library maps each state to a string resource; the text goes to the log and into
			// the failure messages below.
			String stringStatus = OriginNativeActivity.nativeActivity.getApplicationContext().getResources()
					.getString(Helpers.getDownloaderStringResourceIDFromState(newState));

			Log.i(TAG, "set state: " + newState + " " + stringStatus);

			switch (newState) {
			case STATE_IDLE:
				// idle
				Log.i(TAG, "set download state: idle");
				break;
	
			case STATE_FETCHING_URL:
				// The DownloaderService is fetching the URL.
				Log.i(TAG, "set download state: fetching url");
				break;
	
			case STATE_CONNECTING:
				// The DownloadService is connecting to the URL.
				OriginNativeActivity.showObbMessage("Connecting...");
				Log.i(TAG, "set download state: connecting");
				break;
	
			case STATE_DOWNLOADING:
				// The DownloadService is actively downloading.
				Log.i(TAG, "set download state: downloading");
				break;
	
			case STATE_COMPLETED:
				// done downloading, verify once
				Log.i(TAG, "set download state: done downloading");
				// The guard matters because verifyObb starts a new AsyncTask on every call.
				if(!downloadFinished)
				{
					downloadFinished = true;
					
					verifyObb();
				}
				break;
	
			case STATE_PAUSED_NETWORK_UNAVAILABLE:
				// paused, network unavailable
				Log.i(TAG, "set download state: network unavailable");
				OriginNativeActivity.showObbTryAgainMessage("Wifi must be enabled to download needed files. Please enable wifi and try again.");
				
				break;
	
			case STATE_PAUSED_BY_REQUEST: 
				// paused by request
				Log.i(TAG, "set download state: paused");
				OriginNativeActivity.showObbTryAgainMessage("Paused");
				break;
	
			// Both cellular-permission states share one message.
			case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_NEED_CELLULAR_PERMISSION: 
				// paused, cellular permission needed
				Log.i(TAG, "set download state: need permission");
				OriginNativeActivity.showObbTryAgainMessage("Need permission");
				break;
	
			case STATE_PAUSED_ROAMING:
				// paused while roaming
				Log.i(TAG, "set download state: paused roaming");
				OriginNativeActivity.showObbTryAgainMessage("Paused-roaming");
				break;
	
			case STATE_PAUSED_SDCARD_UNAVAILABLE:
				// the SD card is not available
				Log.i(TAG, "set download state: sdcard unavailable");
				OriginNativeActivity.showObbTryAgainMessage("Sdcard unavailable");
				break;
	
			// The four failure cases differ only in the log line. Each shows the numeric state
			// followed by the library's text for it.
			case STATE_FAILED_UNLICENSED:
				Log.i(TAG, "set download state: STATE_FAILED_UNLICENSED");
				OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : "
						+ stringStatus);
				break;

			case STATE_FAILED_FETCHING_URL:
				Log.i(TAG, "set download state: STATE_FAILED_FETCHING_URL");
				OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : "
						+ stringStatus);
				break;
				
			case STATE_FAILED_CANCELED:
				Log.i(TAG, "set download state: STATE_FAILED_CANCELED");
				OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : "
						+ stringStatus);
				break;
				
			case STATE_FAILED:
				Log.i(TAG, "set download state: STATE_FAILED");
				OriginNativeActivity.showObbTryAgainMessage("Error downloading files: " + newState + " : "
						+ stringStatus);
				break;
				
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Checked after every chunk of the CRC pass. When it is true the task returns an empty string,
	 * which onPostExecute treats as success.
	 */
	private boolean mCancelValidation = false;
	
	/**
	 * The result string of the task is empty on success; otherwise it is a short label ending in
	 * the OBB index (0 for main, 1 for patch). AsyncTask.execute must be called on the UI thread,
	 * and onProgressUpdate and onPostExecute run there.
	 */
	public void verifyObb()
	{
		if(!expansionFilesDelivered())
		{
			OriginNativeActivity.showObbTryAgainMessage("Not all obb files were downloaded correctly. Please try again later.");
		}
		else
		{
			// Starts the display at 100% downloaded and 0% verified.
			OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
			
			AsyncTask<Object, DownloadProgressInfo, String> validationTask = new AsyncTask<Object, DownloadProgressInfo, String>() {

				@Override
				protected String doInBackground(Object... params) {
					
					Log.d(TAG, "verifying obb with better error message");
					
					// Counts entries only in OBBs that lack a .verified marker; the count is the
					// denominator for verify progress.
					int totalNumEntries = 0;
					
					// When every OBB already has a .verified marker, both loops are skipped and
					// the empty result starts the game directly.
					if(checkIfVerifyNeeded())
					{
						int apkNumber = 0;
						for (XAPKFile xf : xAPKS) {
							String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity,
									xf.mIsMain, xf.mFileVersion);
							if (!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName,
									xf.mFileSize, false)) {
								return "files do not exist first: "+apkNumber;
							}
							fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
							
							boolean alreadyVerifiedThisObb = false;
							
							if (new File(getVerifyLogFilename(fileName)).exists())
							{
								alreadyVerifiedThisObb = true;
							}
							
							if(alreadyVerifiedThisObb == false)
							{
								ZipFile zf = null;
								try {
									zf = new ZipFile(fileName);
									// The ZipFile is opened only to count its entries and is
									// closed at once, so an unreadable archive fails here before
									// any CRC work begins.
									totalNumEntries += zf.size();
									zf.close();
								} catch (IOException e) {
									e.printStackTrace();
									return "zip file exception first: " + e.getMessage() + ": "+apkNumber;
								}
							}
							
							apkNumber++;
						}
						
						int numEntriesProcessed = 0;
						
						apkNumber = 0;
						//now do actual verify
						for (XAPKFile xf : xAPKS) {
							
							// Rechecked for each OBB; if all markers now exist, the task stops and
							// reports success.
							if(!checkIfVerifyNeeded())
							{
								return "";
							}
							
							String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity,
									xf.mIsMain, xf.mFileVersion);
							if (!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName,
									xf.mFileSize, false)) {
								return "files do not exist second: "+apkNumber;
							}
							fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
							
							boolean alreadyVerifiedThisObb = false;
							
							if (new File(getVerifyLogFilename(fileName)).exists())
							{
								alreadyVerifiedThisObb = true;
							}
							
							if(alreadyVerifiedThisObb == false)
							{
								// One 256 KiB buffer is allocated per OBB and reused for every
								// entry's reads.
								final byte[] mBuf = new byte[1024 * 256];
								ZipResourceFile zrf;
								
								try {
									
									// If every OBB already has an unpack log, the task reports
									// success without reading this archive.
									if(!checkIfUnpackNeeded())
									{
										return "";
									}
									
									zrf = new ZipResourceFile(fileName);
									
									ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
									/**
									 * First iterate through all files and sum up their compressed size.
									 */
									long totalCompressedLength = 0;
									
									for (ZipResourceFile.ZipEntryRO entry : entries) {
										totalCompressedLength += entry.mCompressedLength;
									}
									
									float averageVerifySpeed = 0;
									long totalBytesRemaining = totalCompressedLength;
									long timeRemaining;
									
									/**
									 * Now iterate through all the entries and check their CRCs
									 */
									for (ZipResourceFile.ZipEntryRO entry : entries) {
										
										// Counted before the CRC check, so entries without a
										// checksum still advance the progress.
										numEntriesProcessed++;
										
										// An mCRC32 of -1 means the entry carries no checksum;
										// such entries are only counted.
										if (-1 != entry.mCRC32) {
											long length = entry.mUncompressedLength;
											CRC32 crc = new CRC32();
											DataInputStream dis = null;
											try {
												dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
												
												long startTime = SystemClock.uptimeMillis();
												while (length > 0) {
													// Each chunk is the smaller of the bytes still left
													// and 256 KiB; a 600 KiB entry is read as 256, 256
													// and 88 KiB. If the stream ends early, readFully
													// throws EOFException, which surfaces as the "zip
													// file exception second" result.
													int seek = (int) (length > mBuf.length ? mBuf.length : length);
													dis.readFully(mBuf, 0, seek);
													crc.update(mBuf, 0, seek);
													length -= seek;
													
													long currentTime = SystemClock.uptimeMillis();
													long timePassed = currentTime - startTime;
													if (timePassed > 0) {
														// Speed is in bytes per millisecond. The first
														// sample is taken as is; later samples are blended
														// in with weight SMOOTHING_FACTOR. An average of 100
														// and a sample of 200 give 0.005*200 + 0.995*100 =
														// 100.5.
														float currentSpeedSample = (float) seek / (float) timePassed;
														if (0 != averageVerifySpeed) {
															averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample
																	+ (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
														} else {
															averageVerifySpeed = currentSpeedSample;
														}
														totalBytesRemaining -= seek;
														// The estimate is in milliseconds: 1,000,000 bytes
														// at 100.5 bytes/ms gives about 9950 ms. A chunk
														// read within the same millisecond updates neither
														// totalBytesRemaining nor the estimate.
														timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
														this.publishProgress(new DownloadProgressInfo(totalNumEntries, numEntriesProcessed,
																timeRemaining, averageVerifySpeed));
													}
													// Resetting startTime each chunk makes timePassed
													// cover only the latest chunk.
													startTime = currentTime;
													if (mCancelValidation)
													{
														return "";
													}
												}
												
												// One mismatch ends the whole task. No marker is
												// written for this OBB, so the next run verifies it
												// again.
												if (crc.getValue() != entry.mCRC32) {
													Log.e(TAG, "CRC does not match for entry: " + entry.mFileName);
													Log.e(TAG, "In file: " + entry.getZipFileName());
													return "crc mismatch: "+apkNumber;
												}
											} finally {
												// Closes the entry stream on every exit from the try
												// block, including the early returns.
												if (dis != null) {
													dis.close();
												}
											}
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
									return "zip file exception second: " + e.getMessage() + ": "+apkNumber;
								}
							}
							
							// The marker is written both after a passing CRC pass and when the OBB
							// was already marked. A failure to create it is only logged, so that
							// OBB is checked again on a later run.
							File f = new File(getVerifyLogFilename(fileName));
							Log.d(TAG, "creating verify log file: "+getVerifyLogFilename(fileName));
							try {
								f.createNewFile();
							} catch (IOException e1) {
								Log.e(TAG, "error creating verify log file: "+getVerifyLogFilename(fileName));
							}
							
							apkNumber++;
						}
						
						
					}
					
					return "";
				}
				
				
				@Override
				protected void onProgressUpdate(DownloadProgressInfo... values) {
					// values[0] is the single DownloadProgressInfo published per chunk.
					onVerifyProgress(values[0]);
					super.onProgressUpdate(values);
				}
				
				@Override
				protected void onPostExecute(String result) {
					
					// An empty string is the only success value; any other text is shown to the
					// user after "Error:".
					if(result.length() == 0)
					{
						Log.e(TAG, "obbs are valid");
						
						OriginNativeActivity.nativeActivity.startOrigin();
					}
					else
					{
						Log.e(TAG, "obb is invalid");
						
						OriginNativeActivity.showObbTryAgainMessage("Downloaded expansion files are invalid. Please try again. Error: " + result);
						
					}
					super.onPostExecute(result);
				}
			};
			
			validationTask.execute(new Object());
		}
	}
	
	/**
	 * Returns true as soon as one OBB path from FMHelpers lacks its .verified marker. An empty
	 * path list returns false.
	 */
	public boolean checkIfVerifyNeeded()
	{
		String[] obbFiles = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), 
				obbMainVersion, obbPatchVersion);
		
		for(int i=0; i<obbFiles.length; i++)
		{
			File testfile = new File(getVerifyLogFilename(obbFiles[i]));
			Log.v(TAG, "testing if file is verified: " + testfile + " " + (testfile.exists() ? "yes" : "no"));
			if(!testfile.exists())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same test as checkIfVerifyNeeded, but against the .log unpack markers.
	 */
	public boolean checkIfUnpackNeeded()
	{
		String[] obbFiles = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), 
				obbMainVersion, obbPatchVersion);
		
		for(int i=0; i<obbFiles.length; i++)
		{
			File testfile = new File(getUnpackLogFilename(obbFiles[i]));
			Log.v(TAG, "testing if file is unpacked: " + testfile + " " + (testfile.exists() ? "yes" : "no"));
			if(!testfile.exists())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Shows 100% download and verify, then extracts each OBB that lacks an unpack log into the
	 * resource directory on a background task. It writes each marker, prunes unlisted files, and
	 * finally starts the game or shows an error.
	 */
	public void unpack()
	{
		OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
		
		AsyncTask<Object, DownloadProgressInfo, Boolean> unpackTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params) {
				
				String assetFilename;
				String assetDirectory;
				int unzippedCount;
				int currentUnzipCount;

				// timeStart is used to keep the whole task running at least two seconds.
				long timeStart = System.currentTimeMillis();

				String[] obbFiles = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), 
						obbMainVersion, obbPatchVersion);

				// The resource directory is joined to names by plain string concatenation, so it
				// is expected to end with a separator.
				String path = OriginNativeActivity.getResourceDir();
				String zipname;

				//calculate total number of files
				unzippedCount = 0;
				// unzippedCount totals the entries of every OBB still lacking its unpack log; an
				// unreadable archive fails the task before any extraction.
				for (int i=0; i<obbFiles.length; i++) {
					File testfile = new File(getUnpackLogFilename(obbFiles[i]));
					if(!testfile.exists())
					{
						zipname = obbFiles[i];

						ZipFile zf = null;
						try {
							zf = new ZipFile(zipname);
							unzippedCount += zf.size();
							zf.close();
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
					}
				}

				//unzip
				for (int i=0; i<obbFiles.length; i++) 
				{
					// Rechecked before each OBB; if all unpack logs now exist, the task returns
					// success straight to the cleanup-free exit.
					if(!checkIfUnpackNeeded())
					{
						return true;
					}

					boolean alreadyUnpackedThisObb = false;
					
					if (new File(getUnpackLogFilename(obbFiles[i])).exists())
					{
						alreadyUnpackedThisObb = true;
					}

					zipname = obbFiles[i];
					Log.v(TAG, "looking at obb file: " + zipname + ", already unpacked: " + (alreadyUnpackedThisObb ? "yes" : "no"));

					if(alreadyUnpackedThisObb == false) //need to unpack
					{
						try (ZipInputStream ze = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipname)))) {
							ZipEntry ce;
							byte[] buffer = new byte[1024];
							int count;
							// currentUnzipCount restarts for each OBB while unzippedCount spans
							// them all. With archives of 300 and 100 entries, the second one's
							// progress runs from 1/400 to 100/400.
							currentUnzipCount = 0;

							while ((ce = ze.getNextEntry()) != null) 
							{

								currentUnzipCount++;

								publishProgress(new DownloadProgressInfo(unzippedCount, currentUnzipCount, 0, 0.0f));

								assetFilename = ce.getName();

								// Each entry name is resolved against the resource directory, and
								// a name that leaves it, such as "../x", throws. The catch below
								// turns this into a failed result with no marker written.
								if (!isInsideDirectory(path, assetFilename)) {
									throw new IOException("zip entry outside of resource directory: " + assetFilename);
								}

								if (ce.isDirectory()) {
									assetDirectory = assetFilename;
									Log.v(TAG, "unpack - make dir: "+assetFilename);
									// mkdirs also creates any missing parent folders; directory
									// entries produce no file output.
									new File(path+assetDirectory).mkdirs();
									continue;
								}

								Log.v(TAG, "unpack: "+assetFilename);

								// An existing file at the target path is overwritten.
								// ZipInputStream.read returns -1 at the end of the current entry,
								// which ends the copy loop.
								try (FileOutputStream fout = new FileOutputStream(path + assetFilename)) {
									// reading and writing
									while((count = ze.read(buffer)) > 0) {
										fout.write(buffer, 0, count);
									}
								}
							}

							ze.closeEntry();
							ze.close();

						}
						catch (IOException e1) {
							e1.printStackTrace();
							return false;
						}

						try {
							// The marker is created only after the whole archive has been
							// extracted. A failure partway leaves no marker, so the next run
							// extracts that OBB again from the start.
							File f = new File(getUnpackLogFilename(obbFiles[i]));
							Log.d(TAG, "creating unpack log file: "+getUnpackLogFilename(obbFiles[i]));
							f.createNewFile();
						} catch (IOException e1) {
							Log.e(TAG, "unpacked successfully, but there was an error creating the log file");
							OriginNativeActivity.showObbTryAgainMessage("Successfully unpacked the expansion files, but there was an error creating the unpack log.");
							// Returning false makes onPostExecute show its own error message after
							// this one.
							return false;
						}

					}
				}

				// Names listed in filelist.txt, trimmed of surrounding whitespace; duplicate lines
				// collapse into one entry.
				HashSet<String>  allFiles = new HashSet<String>();
				BufferedReader reader = null;
				try{
					// If filelist.txt is missing or unreadable no file can be told unused, so the
					// cleanup below is skipped and the unpacked files are kept.
					reader = new BufferedReader(new FileReader(new File(path + "filelist.txt")));

					String line = null;
					while ((line = reader.readLine()) != null) {
						allFiles.add(line.trim());
					}
				} catch (IOException e) {
					e.printStackTrace();
					return true;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// Only top-level entries are examined, and the isFile test skips directories, so
				// files inside subfolders are never deleted.
				File folder = new File(path);
				File[] resourceFiles = folder.listFiles();

				for(int i = 0; i < resourceFiles.length; i++)
				{
					if(resourceFiles[i].isFile())
					{	
						String testName = resourceFiles[i].getName();
						// The text after the last dot. A name without a dot yields the whole name,
						// since lastIndexOf returns -1 and substring starts at 0.
						String testType = testName.substring(testName.lastIndexOf('.')+1);

						//don't delete certain files
						if(testName.equals("filelist.txt") == false && testType.equals("log") == false)
						{
							//special check for compressed textures
							//ex: foo.pvr.ccz
							final int lastIndexPVR = testName.lastIndexOf(".pvr");
							// A texture name keeps only the part up to ".pvr". For "foo.pvr.ccz"
							// the index is 3 and 3+4 = 7 < 11, so it becomes "foo.pvr"; plain
							// "foo.pvr" gives 7, which is not less than 7, so it stays unchanged.
							if(lastIndexPVR != -1)
							{
								if(lastIndexPVR + 4 < testName.length())
								{
									testName = testName.substring(0, lastIndexPVR+4);
								}
							}

							// A file whose (possibly trimmed) name is not in the list is deleted;
							// the return value of delete is ignored.
							if(allFiles.contains(testName) == false)
							{
								Log.v(TAG, "deleting unused asset file: " + resourceFiles[i].getName());
								resourceFiles[i].delete();
							}
						}
					}
				}
				
				long timeEnd = System.currentTimeMillis();
				// A run that took 500 ms sleeps a further 1500 ms. An interrupt ends the sleep
				// early, but the task still returns true.
				if(timeEnd - timeStart < 2000)
				{
					try {
						Thread.sleep(2000-(timeEnd - timeStart));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				return true;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onUnpackProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// true covers extraction done and also cases where filelist.txt could not be read.
				if(result)
				{
					Log.v(TAG, "done unpacking");
					
					// done unpacking!
					OriginNativeActivity.nativeActivity.startOrigin();
				}
				else
				{
					Log.e(TAG, "error unpacking");
					
					OriginNativeActivity.showObbTryAgainMessage("Error unpacking expansion files.");
				}
				super.onPostExecute(result);
			}
		};
		
		unpackTask.execute(new Object());
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Integer percentage: 50 MB of 200 MB gives 25. The second log value is whole megabytes,
		// rounded down.
		OriginNativeActivity.showObbMessage(getProgressString(progress.mOverallProgress*100/progress.mOverallTotal, 0, 0));
		Log.v(TAG, "download: " + Long.toString(progress.mOverallProgress*100/progress.mOverallTotal) + "% of " + (progress.mOverallTotal / (1024 * 1024)) + " MB");
	}
	
	/**
	 * mOverallTotal and mOverallProgress carry the entry total and the entries processed, so 30 of
	 * 120 entries shows 25%. A null value shows 0% verified.
	 */
	private void onVerifyProgress(DownloadProgressInfo progress)
	{
		if(progress==null)
		{
			OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
		}
		else
		{
			OriginNativeActivity.showObbMessage(getProgressString(100, progress.mOverallProgress*100/progress.mOverallTotal, 0));
		}
	}
	
	/**
	 * The percentage is computed like onVerifyProgress, but getProgressString leaves its third
	 * argument out of the text.
	 */
	private void onUnpackProgress(DownloadProgressInfo progress)
	{
		if(progress==null)
		{
			OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
		}
		else
		{
			OriginNativeActivity.showObbMessage(getProgressString(100, 100, progress.mOverallProgress*100/progress.mOverallTotal));
		}
	}
	
	// the unpack progress is not shown
	private String getProgressString(long downloadProgress, long verifyProgress, long unpackProgress)
	{
		String result  = "Downloading files: " + downloadProgress + "%\n";
		result += "Verifying files: " + verifyProgress + "%\n";
		return result;
	}

	/**
	 * The base is the canonical parent of path + "x", which is the canonical directory itself when
	 * path ends with a separator. Canonicalizing both resolves ".." and symbolic links before the
	 * prefix test; for path "/data/res/" and name "../evil", the target "/data/evil" fails the
	 * test. The last clause covers a root base directory, whose path already ends with a
	 * separator.
	 */
	private static boolean isInsideDirectory(String path, String name) throws IOException
	{
		File baseDir = new File(path + "x").getCanonicalFile().getParentFile();
		File target = new File(path + name).getCanonicalFile();
		return target.equals(baseDir) || target.getPath().startsWith(baseDir.getPath() + File.separator)
				|| (baseDir.getParentFile() == null && target.getPath().startsWith(baseDir.getPath()));
	}

	/**
	 * The marker name joins the resource directory, the OBB's file name, its modification time and
	 * ".verified"; "a.obb" with time 12345 gives "a.obb12345.verified". A replaced OBB has a new
	 * time, so old markers no longer match, and File.lastModified gives 0 for a missing file.
	 */
	private String getVerifyLogFilename(String obb)
	{
		File zipfile = new File(obb);
		
		String path = OriginNativeActivity.getResourceDir();
		
		return path + zipfile.getName() + zipfile.lastModified() + ".verified";
	}
	
	/**
	 * Same naming as getVerifyLogFilename but ending in ".log", which the unpack cleanup keeps
	 * because of that extension.
	 */
	private String getUnpackLogFilename(String obb)
	{
		File zipfile = new File(obb);
		
		String path = OriginNativeActivity.getResourceDir();
		
		return path + zipfile.getName() + zipfile.lastModified() + ".log";
	}
	
	/**
	 * Identifies one expansion file for the downloader Helpers: main or patch, the version used to
	 * build its name, and its expected length in bytes.
	 */
	private static class XAPKFile {
	    public final boolean mIsMain;
	    public final int mFileVersion;
	    public final long mFileSize;

	    XAPKFile(boolean isMain, int fileVersion, long fileSize) {
	        mIsMain = isMain;
	        mFileVersion = fileVersion;
	        mFileSize = fileSize;
	    }
	}
	
	/**
	 * Holds one row of obbFiles: versions and byte sizes for a main and a patch file.
	 */
	private static class OBBFile {
		public final int mainVersion;
		public final long mainSize;
		public final int patchVersion;
		public final long patchSize;
		
		OBBFile(int _version, long _size, int _patchVersion, long _patchSize) {
	        mainVersion = _version;
	        mainSize = _size;
	        patchVersion = _patchVersion;
	        patchSize = _patchSize;
	    }
	}
	
	/**
	 * The weight of the newest speed sample in the verify time estimate; each previous average
	 * keeps 0.995 of its weight.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f;
}

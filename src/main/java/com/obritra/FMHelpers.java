package com.obritra;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the expansion files present in the app's obb folder.
 */
public class FMHelpers {
	/**
	 * The full paths of the main and then the patch expansion file of these versions, each only
	 * when it is in the obb folder.
	 */
	public static String[] getAPKExpansionFiles( Context ctx, int mainVersion, int patchVersion ) {
		// Main comes before patch whenever both are present. With neither, the array is empty, not
		// null.
		ArrayList<String> found = new ArrayList<String>();
		String main = Helpers.generateSaveFileName( ctx, Helpers.getExpansionAPKFileName( ctx, true, mainVersion ) );
		// isFile, so a folder of that name is not counted.
		if( new File( main ).isFile() ) found.add( main );
		String patch = Helpers.generateSaveFileName( ctx, Helpers.getExpansionAPKFileName( ctx, false, patchVersion ) );
		if( new File( patch ).isFile() ) found.add( patch );
		return found.toArray( new String[found.size()] );
	}
}

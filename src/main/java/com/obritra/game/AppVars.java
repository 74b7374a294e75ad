/*
 * Holds app-wide constants: a Base64 public key string and a 20-byte salt, the size and version of
 * the main and patch OBB files for each texture format, integer codes for those formats, and two
 * accessors that pass through the Chartboost id and signature from BuildConfig.
 */
package com.obritra.game;

import com.obritra.adventurecompany.BuildConfig;

public class AppVars {
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    public static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 // placeholder salt
    };

    /**
     * Patch sizes are the same 5564967 for every format, while main sizes differ per format.
     */
    public static final long mainObbSize_astc = 128871057;
    public static final long patchObbSize_astc = 5564967;
    public static final int mainObbVersion_astc = 100014;
    /**
     * Each format's patch version is its main version plus 20; for astc, 100034 also equals
     * BuildConfig.VERSION_CODE.
     */
    public static final int patchObbVersion_astc = 100034;

    public static final long mainObbSize_atc = 137275871;
    public static final long patchObbSize_atc = 5564967;
    public static final int mainObbVersion_atc = 100012;
    public static final int patchObbVersion_atc = 100032;

    public static final long mainObbSize_dxt = 140628103;
    public static final long patchObbSize_dxt = 5564967;
    public static final int mainObbVersion_dxt = 100011;
    public static final int patchObbVersion_dxt = 100031;

    public static final long mainObbSize_etc = 134280728;
    public static final long patchObbSize_etc = 5564967;
    public static final int mainObbVersion_etc = 100010;
    public static final int patchObbVersion_etc = 100030;

    public static final long mainObbSize_pvr = 142239919;
    public static final long patchObbSize_pvr = 5564967;
    public static final int mainObbVersion_pvr = 100013;
    public static final int patchObbVersion_pvr = 100033;

    public static final int OBB_TYPE_ASTC               = 0;
    public static final int OBB_TYPE_PVR                = 1;
    public static final int OBB_TYPE_ATC                = 2;
    public static final int OBB_TYPE_DXT                = 3;
    public static final int OBB_TYPE_ETC                = 4;
    /**
     * Fixed to ASTC (0), the same format that BuildConfig.FLAVOR names.
     */
    public static final int OBB_TYPE_TO_USE             = OBB_TYPE_ASTC;

    /**
     * Both accessors return the BuildConfig values unchanged, so the Chartboost credentials are
     * set per build.
     */
    public static String getChartboostAppId() {
        return BuildConfig.CHARTBOOST_ID;
    }
    public static String getChartboostAppSig() {
        return BuildConfig.CHARTBOOST_SIGNATURE;
    }

}

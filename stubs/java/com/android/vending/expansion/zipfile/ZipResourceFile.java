package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the APK expansion zip library's ZipResourceFile: an expansion file's entries and
 * their contents, read by java.util.zip.
 */
public class ZipResourceFile {
    /** One entry: its name, the zip it is in, its CRC-32 and its sizes. */
    public static final class ZipEntryRO {
        public final String mZipFileName;
        public final String mFileName;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO( String zipFileName, ZipEntry entry ) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final String mZipFileName;
    private final ZipFile mZipFile;

    public ZipResourceFile( String zipFileName ) throws IOException {
        mZipFileName = zipFileName;
        mZipFile = new ZipFile( zipFileName );
    }

    public ZipEntryRO[] getAllEntries() {
        ArrayList<ZipEntryRO> all = new ArrayList<ZipEntryRO>();
        for( Enumeration<? extends ZipEntry> e = mZipFile.entries(); e.hasMoreElements(); ) {
            all.add( new ZipEntryRO( mZipFileName, e.nextElement() ) );
        }
        return all.toArray( new ZipEntryRO[all.size()] );
    }

    /** The contents of the named entry, uncompressed; null when there is no such entry. */
    public InputStream getInputStream( String assetPath ) throws IOException {
        ZipEntry entry = mZipFile.getEntry( assetPath );
        return entry == null ? null : mZipFile.getInputStream( entry );
    }
}

package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the APK expansion downloader library's progress record: how much of the total is
 * done, the time left in milliseconds and the speed.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo( long overallTotal, long overallProgress, long timeRemaining, float currentSpeed ) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}

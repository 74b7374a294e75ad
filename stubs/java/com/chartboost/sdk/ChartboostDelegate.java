package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

/**
 * Stand-in for Chartboost's delegate type: the ad events an app may listen to; by default it
 * ignores them and lets every ad be displayed.
 */
public abstract class ChartboostDelegate {
    public void didCacheInterstitial( String location ) {}
    public void didDismissInterstitial( String location ) {}
    public void didFailToLoadInterstitial( String location, CBImpressionError error ) {}
    public boolean shouldDisplayInterstitial( String location ) { return true; }

    public void didCacheRewardedVideo( String location ) {}
    public void didFailToLoadRewardedVideo( String location, CBImpressionError error ) {}
    public boolean shouldDisplayRewardedVideo( String location ) { return true; }
    public void didCloseRewardedVideo( String location ) {}
    public void didCompleteRewardedVideo( String location, int reward ) {}
}

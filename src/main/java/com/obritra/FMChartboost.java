/*
 * Connects the engine and the Chartboost SDK in both directions. Static wrappers pass each ad
 * request and its location straight to Chartboost. A delegate registered at start sends every ad
 * event to a matching OriginJNIFunctions call. Ad events reach the engine only after
 * initIfNecessary has run, because only that method installs the delegate.
 */
package com.obritra;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError.CBImpressionError;
import com.obritra.game.AppVars;

/**
 * Starts Chartboost once on the activity, hands the engine's ad calls on to it and each ad event
 * back to the engine.
 */
public class FMChartboost {
    /**
     * Guards the one-time start; it is set only when a start is actually attempted.
     */
    private static boolean started = false;

    public static void initIfNecessary() {
        // An empty app id returns without setting started, so a later call can still start once an
        // id is present.
        if( started || AppVars.getChartboostAppId().isEmpty() ) return;
        // This is set before the SDK call, so a start that throws is not attempted a second time.
        started = true;

        Chartboost.startWithAppId( OriginNativeActivity.nativeActivity, AppVars.getChartboostAppId(), AppVars.getChartboostAppSig() );
        Chartboost.setDelegate( new ChartboostDelegate() {
            @Override public void didCacheInterstitial( String location ) { OriginJNIFunctions.originChartboostDidCacheInterstitial( location ); }

            @Override public void didDismissInterstitial( String location ) { OriginJNIFunctions.originChartboostDidDismissInterstitial( location ); }

            @Override public void didFailToLoadInterstitial( String location, CBImpressionError error ) {
                // The error goes to the engine as its enum ordinal, so the engine's numbering
                // follows the declaration order of CBImpressionError.
                OriginJNIFunctions.originChartboostDidFailToLoadInterstitial( location, error.ordinal() );
            }

            // Returning true means Chartboost always shows the interstitial; the engine is only
            // told, and it cannot veto the display.
            @Override public boolean shouldDisplayInterstitial( String location ) {
                OriginJNIFunctions.originChartboostShouldDisplayInterstitial( location );
                return true;
            }

            @Override public void didCacheRewardedVideo( String location ) { OriginJNIFunctions.originChartboostDidCacheRewardedVideo( location ); }

            @Override public void didFailToLoadRewardedVideo( String location, CBImpressionError error ) {
                OriginJNIFunctions.originChartboostDidFailToLoadRewardedVideo( location, error.ordinal() );
            }

            // As with interstitials, the engine is notified but the video always displays.
            @Override public boolean shouldDisplayRewardedVideo( String location ) {
                OriginJNIFunctions.originChartboostShouldDisplayRewardedVideo( location );
                return true;
            }

            @Override public void didCloseRewardedVideo( String location ) { OriginJNIFunctions.originChartboostDidCloseRewardedVideo( location ); }

            // The reward amount is passed through unchanged.
            @Override public void didCompleteRewardedVideo( String location, int reward ) {
                OriginJNIFunctions.originChartboostDidCompleteRewardedVideo( location, reward );
            }
        } );
    }

    /**
     * These wrappers do not check started; they call Chartboost whether or not initIfNecessary has
     * run.
     */
    public static void setAutoCacheAds( boolean val ) { Chartboost.setAutoCacheAds( val ); }

    public static void setShouldRequestInterstitialsInFirstSession( boolean val ) { Chartboost.setShouldRequestInterstitialsInFirstSession( val ); }

    public static void cacheInterstitial( String location ) { Chartboost.cacheInterstitial( location ); }

    public static void showInterstitial( String location ) { Chartboost.showInterstitial( location ); }

    public static boolean hasInterstitial( String location ) { return Chartboost.hasInterstitial( location ); }

    public static void cacheRewardedVideo( String location ) { Chartboost.cacheRewardedVideo( location ); }

    public static void showRewardedVideo( String location ) { Chartboost.showRewardedVideo( location ); }

    public static boolean hasRewardedVideo( String location ) { return Chartboost.hasRewardedVideo( location ); }
}

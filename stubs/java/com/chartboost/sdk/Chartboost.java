package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK and its ad network (there is no ad server here): caching a
 * location makes an ad of it ready at once; a shown ad is displayed on the started, resumed host
 * activity and closed straight away, so no ad ever stays on screen.
 */
public class Chartboost {
    /** The reward the network gives for watching a rewarded video to its end. */
    public static final int REWARD = 10;

    private static ChartboostDelegate delegate = new ChartboostDelegate() {};
    private static String appId;
    private static Activity host;
    private static boolean hostResumed;
    private static boolean autoCacheAds = true;
    private static boolean requestInterstitialsInFirstSession = true;
    private static final Set<String> interstitials = new HashSet<String>();
    private static final Set<String> rewardedVideos = new HashSet<String>();

    public static void startWithAppId( Activity activity, String id, String signature ) { appId = id; }

    public static void setDelegate( ChartboostDelegate d ) { delegate = d; }

    public static void onStart( Activity activity ) { host = activity; }

    public static void onResume( Activity activity ) { hostResumed = activity == host; }

    public static void onPause( Activity activity ) { hostResumed = false; }

    public static void onStop( Activity activity ) { if( activity == host ) host = null; }

    public static void onDestroy( Activity activity ) { if( activity == host ) host = null; }

    /** True when an ad on screen took the back key; no ad stays on screen here. */
    public static boolean onBackPressed() { return false; }

    public static void setAutoCacheAds( boolean val ) { autoCacheAds = val; }

    /** Every run here is the app's first session with the network. */
    public static void setShouldRequestInterstitialsInFirstSession( boolean val ) { requestInterstitialsInFirstSession = val; }

    public static boolean hasInterstitial( String location ) { return interstitials.contains( location ); }

    public static boolean hasRewardedVideo( String location ) { return rewardedVideos.contains( location ); }

    public static void cacheInterstitial( String location ) {
        CBImpressionError error = appId == null ? CBImpressionError.SESSION_NOT_STARTED
                : !requestInterstitialsInFirstSession ? CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED : null;
        if( error != null ) {
            delegate.didFailToLoadInterstitial( location, error );
            return;
        }
        interstitials.add( location );
        delegate.didCacheInterstitial( location );
    }

    public static void cacheRewardedVideo( String location ) {
        if( appId == null ) {
            delegate.didFailToLoadRewardedVideo( location, CBImpressionError.SESSION_NOT_STARTED );
            return;
        }
        rewardedVideos.add( location );
        delegate.didCacheRewardedVideo( location );
    }

    public static void showInterstitial( String location ) {
        CBImpressionError error = showError( interstitials, location );
        if( error != null ) {
            delegate.didFailToLoadInterstitial( location, error );
            return;
        }
        if( !delegate.shouldDisplayInterstitial( location ) ) return;
        interstitials.remove( location );
        // Only dismissal is reported; the SDK also sends display and close events for an
        // interstitial.
        delegate.didDismissInterstitial( location );
        if( autoCacheAds ) cacheInterstitial( location );
    }

    public static void showRewardedVideo( String location ) {
        CBImpressionError error = showError( rewardedVideos, location );
        if( error != null ) {
            delegate.didFailToLoadRewardedVideo( location, error );
            return;
        }
        if( !delegate.shouldDisplayRewardedVideo( location ) ) return;
        rewardedVideos.remove( location );
        delegate.didCompleteRewardedVideo( location, REWARD );
        delegate.didCloseRewardedVideo( location );
        if( autoCacheAds ) cacheRewardedVideo( location );
    }

    private static CBImpressionError showError( Set<String> ready, String location ) {
        if( !ready.contains( location ) ) return CBImpressionError.NO_AD_FOUND;
        if( host == null || !hostResumed ) return CBImpressionError.NO_HOST_ACTIVITY;
        return null;
    }
}

/*
 * Each test starts with the activity launched and auto-caching off, so ads load only when the test
 * asks. It drives the activity's static Chartboost entry points and compares the engine calls the
 * shadow registry recorded. The calls and their checks run in sequence, so each event is already
 * recorded when the next assertion reads it.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError.CBImpressionError;

import host.ShadowOriginJNIFunctions;

import org.junit.Before;
import org.junit.Test;

/** The engine's ad calls on the real activity reach Chartboost, and its events reach the engine. */
public class AdsTest extends ActivityTestCase {

	/**
	 * Auto-caching is turned off so that the only cache events are the ones a test requests;
	 * first-session interstitials are allowed so caching is not refused.
	 */
	@Before
	public void start() {
		launch();
		OriginNativeActivity.chartboostSetAutoCacheAds( false );
		OriginNativeActivity.chartboostSetShouldRequestInterstitialsInFirstSession( true );
	}

	/**
	 * This checks only the most recent call of that name; earlier calls with the same name are not
	 * compared.
	 */
	private static void assertEvent( String event, Object... args ) { assertArrayEquals( args, ShadowOriginJNIFunctions.last( event ) ); }

	@Test
	public void interstitialIsCachedShownAndDismissed() {
		assertFalse( OriginNativeActivity.chartboostHasInterstitial( "level" ) );
		OriginNativeActivity.chartboostCacheInterstitial( "level" );
		assertEvent( "originChartboostDidCacheInterstitial", "level" );
		assertTrue( OriginNativeActivity.chartboostHasInterstitial( "level" ) );

		OriginNativeActivity.chartboostShowInterstitial( "level" );
		assertEvent( "originChartboostShouldDisplayInterstitial", "level" );
		assertEvent( "originChartboostDidDismissInterstitial", "level" );
		assertFalse( OriginNativeActivity.chartboostHasInterstitial( "level" ) );
	}

	@Test
	public void rewardedVideoCompletesWithItsRewardAndIsCachedAgain() {
		OriginNativeActivity.chartboostCacheRewardedVideo( "coins" );
		assertEvent( "originChartboostDidCacheRewardedVideo", "coins" );
		assertTrue( OriginNativeActivity.chartboostHasRewardedVideo( "coins" ) );

		// With auto-caching on, showing the video should request it again.
		OriginNativeActivity.chartboostSetAutoCacheAds( true );
		OriginNativeActivity.chartboostShowRewardedVideo( "coins" );
		assertEvent( "originChartboostShouldDisplayRewardedVideo", "coins" );
		assertEvent( "originChartboostDidCompleteRewardedVideo", "coins", Chartboost.REWARD );
		assertEvent( "originChartboostDidCloseRewardedVideo", "coins" );
		// One cache event comes from the explicit request and the second from the auto-cache after
		// the show.
		assertEquals( 2, engine( "originChartboostDidCacheRewardedVideo" ).size() );
		assertTrue( OriginNativeActivity.chartboostHasRewardedVideo( "coins" ) );
	}

	@Test
	public void showingBeforeCachingFailsToLoad() {
		// Showing an interstitial that was never cached must fail with NO_AD_FOUND, sent as its
		// ordinal.
		OriginNativeActivity.chartboostShowInterstitial( "never" );
		assertEvent( "originChartboostDidFailToLoadInterstitial", "never", CBImpressionError.NO_AD_FOUND.ordinal() );
		OriginNativeActivity.chartboostShowRewardedVideo( "never" );
		assertEvent( "originChartboostDidFailToLoadRewardedVideo", "never", CBImpressionError.NO_AD_FOUND.ordinal() );

		// When first-session interstitials are disabled, even an explicit cache request is
		// refused.
		OriginNativeActivity.chartboostSetShouldRequestInterstitialsInFirstSession( false );
		OriginNativeActivity.chartboostCacheInterstitial( "first" );
		assertEvent( "originChartboostDidFailToLoadInterstitial", "first", CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED.ordinal() );
	}

	@Test
	public void lifecycleAndBackKeyReachChartboost() {
		OriginNativeActivity.chartboostCacheInterstitial( "pause" );
		// While the activity is paused, Chartboost has no host and the show fails; after resuming,
		// the same cached ad shows.
		controller.pause();
		OriginNativeActivity.chartboostShowInterstitial( "pause" );
		assertEvent( "originChartboostDidFailToLoadInterstitial", "pause", CBImpressionError.NO_HOST_ACTIVITY.ordinal() );
		controller.resume();
		OriginNativeActivity.chartboostShowInterstitial( "pause" );
		assertEvent( "originChartboostDidDismissInterstitial", "pause" );

		// Back must finish the activity, and a destroyed activity leaves Chartboost without a host
		// again.
		activity.onBackPressed();
		assertTrue( activity.isFinishing() );
		OriginNativeActivity.chartboostCacheInterstitial( "stop" );
		controller.pause().stop().destroy();
		OriginNativeActivity.chartboostShowInterstitial( "stop" );
		assertEvent( "originChartboostDidFailToLoadInterstitial", "stop", CBImpressionError.NO_HOST_ACTIVITY.ordinal() );
	}
}

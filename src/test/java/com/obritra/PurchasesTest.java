/*
 * Runs purchases through the real activity against a StoreBillingService that Robolectric returns
 * for the billing bind intent. The setup method resets the activity's static billing state, adds
 * two products to the store and then launches, so the activity binds to that store. Purchase
 * screens arrive as intent-sender requests, and store.pay supplies the result intent. Results
 * reach the engine as originOnPurchaseResult calls, which assertResults checks in order and in
 * number.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.android.vending.billing.StoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.List;

/** The engine's purchase calls on the real activity, against the store's billing service bound as Android does. */
public class PurchasesTest extends ActivityTestCase {
	/**
	 * The component reported for the bound store, also passed to onServiceConnected and
	 * onServiceDisconnected in the tests.
	 */
	static final ComponentName STORE = new ComponentName( "com.android.vending", "com.android.vending.billing.InAppBillingService" );
	StoreBillingService store;

	@Before
	public void bindStore() throws Exception {
		store = new StoreBillingService( app );
		Intent bind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		// The store is registered for this intent, so a bind with an equal intent receives it.
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind, STORE, store );
		// These statics persist on OriginNativeActivity, so they are reset before each launch.
		OriginNativeActivity.requestedProductsDone = false;
		OriginNativeActivity.numRequestedProducts = 0;
		OriginNativeActivity.mService = null;
		store.addProduct( "gold", "Gold (Adventure Company)", "100 gold", "$0.99" );
		store.addProduct( "sword", "Sword (Adventure Company)", "A sword", "$1.99" );
		launch();
	}

	private IntentSenderRequest buyScreen() { return shadowOf( activity ).getLastIntentSenderRequest(); }

	private static void assertResults( Object[]... results ) {
		List<Object[]> got = engine( "originOnPurchaseResult" );
		// The counts must match exactly, so any extra result fails the test.
		assertEquals( results.length, got.size() );
		for( int i = 0; i < results.length; ++i ) assertArrayEquals( results[i], got.get( i ) );
	}

	@Test
	public void productsAreAskedForOnceTheServiceIsConnected() {
		// With the service disconnected, the product request reports nothing until the connection
		// returns.
		OriginNativeActivity.mServiceConn.onServiceDisconnected( STORE );
		OriginNativeActivity.requestProducts( new String[]{ "gold", "gems", "sword" }, 2 );
		assertEquals( 0, engine( "originAddAvailableProduct" ).size() );

		OriginNativeActivity.mServiceConn.onServiceConnected( STORE, store );
		assertEquals( 1, engine( "originAddAvailableProduct" ).size() );
		// The parenthesised app name is cut from the title, leaving the trailing space in "Gold ".
		assertArrayEquals( new Object[]{ "gold", "Gold ", "100 gold", "$0.99" }, engine( "originAddAvailableProduct" ).get( 0 ) );

		// The done flag is reset so that a second product request runs.
		OriginNativeActivity.requestedProductsDone = false;
		OriginNativeActivity.requestProducts( new String[]{ "sword" }, 1 );
		assertArrayEquals( new Object[]{ "sword", "Sword ", "A sword", "$1.99" }, engine( "originAddAvailableProduct" ).get( 1 ) );
	}

	@Test
	public void consumablePurchaseSucceedsAndIsConsumed() throws Exception {
		OriginNativeActivity.makePurchase( "gold", true );
		assertEquals( 1001, buyScreen().requestCode );
		// store.pay supplies the OK result intent that the activity reads under request code 1001.
		activity.onActivityResult( 1001, Activity.RESULT_OK, store.pay() );
		assertResults( new Object[]{ 1, "gold", "no error" } );

		OriginNativeActivity.restorePurchases();
		// The consumed gold is not reported again; restore only adds the result with code 4 and
		// empty strings.
		assertResults( new Object[]{ 1, "gold", "no error" }, new Object[]{ 4, "", "" } );
	}

	@Test
	public void ownedConsumableIsConsumedAndBoughtAgain() throws Exception {
		OriginNativeActivity.makePurchase( "gold", true );
		IntentSenderRequest first = buyScreen();
		store.pay(); // paid, but the result never came back
		// The gold was paid for but its result never came back. Buying it again consumes it and
		// opens a new buy screen, reporting nothing.
		OriginNativeActivity.makePurchase( "gold", true );
		assertNotSame( first, buyScreen() );
		assertResults();
	}

	@Test
	public void ownedNonConsumableFails() throws Exception {
		OriginNativeActivity.makePurchase( "sword", false );
		activity.onActivityResult( 1001, Activity.RESULT_OK, store.pay() );
		OriginNativeActivity.makePurchase( "sword", false );
		// Buying a non-consumable a second time fails with code 0 and a message naming the
		// product.
		assertResults( new Object[]{ 1, "sword", "no error" }, new Object[]{ 0, "sword", "You have already purchased the non-consumable product: sword" } );
	}

	@Test
	public void cancelFailureAndUnparsablePurchaseData() {
		// Three results without a purchase: a cancel, a failure response code, and purchase data
		// that is not valid JSON, whose text is quoted in the message.
		activity.onActivityResult( 1001, Activity.RESULT_CANCELED, new Intent().putExtra( "RESPONSE_CODE", 1 ) );
		activity.onActivityResult( 1001, Activity.RESULT_OK, new Intent().putExtra( "RESPONSE_CODE", 6 ) );
		activity.onActivityResult( 1001, Activity.RESULT_OK, new Intent().putExtra( "INAPP_PURCHASE_DATA", "{productId" ) );
		assertResults( new Object[]{ 2, "", "" }, new Object[]{ 0, "", "error: -1" }, new Object[]{ 0, "", "failed to parse purchase data: {productId" } );
	}

	@Test
	public void restoreReportsOwnedProductsOrFails() throws Exception {
		OriginNativeActivity.makePurchase( "sword", false );
		store.pay();
		OriginNativeActivity.restorePurchases();
		assertResults( new Object[]{ 1, "sword", "no error" }, new Object[]{ 4, "", "" } );

		// A service whose getPurchases throws makes restore report code 3 as the third result.
		OriginNativeActivity.mService = new StoreBillingService( activity ) {
			@Override public Bundle getPurchases( int apiVersion, String packageName, String type, String token ) throws RemoteException { throw new DeadObjectException(); }
		};
		OriginNativeActivity.restorePurchases();
		assertArrayEquals( new Object[]{ 3, "", "restorePurchases: error getting existing purchases" }, engine( "originOnPurchaseResult" ).get( 2 ) );
	}
}

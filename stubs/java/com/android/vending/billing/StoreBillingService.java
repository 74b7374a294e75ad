package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the store's billing service (com.android.vending): answers as billing API 3 does,
 * unpaid. It knows no product and no purchase until a test adds a product (addProduct) and pays on
 * the buy screen it handed out (pay).
 */
public class StoreBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<String, String>();   // sku -> details JSON
    private final Map<String, JSONObject> purchases = new LinkedHashMap<String, JSONObject>(); // sku -> purchase
    private String buyingSku, buyingPayload;

    public StoreBillingService( Context context ) { this.context = context; }

    /** Lists a product in the store; its title is shown as the store lists it, e.g. "Gold (My Game)". */
    public void addProduct( String sku, String title, String description, String price ) throws JSONException {
        products.put( sku, new JSONObject().put( "productId", sku ).put( "type", "inapp" ).put( "title", title )
                .put( "description", description ).put( "price", price ).toString() );
    }

    /** The user pays on the latest buy screen: the product is owned, and the screen's result is returned. */
    public Intent pay() throws JSONException {
        JSONObject purchase = new JSONObject().put( "orderId", "GPA." + UUID.randomUUID() ).put( "packageName", context.getPackageName() )
                .put( "productId", buyingSku ).put( "purchaseTime", System.currentTimeMillis() ).put( "purchaseState", 0 )
                .put( "developerPayload", buyingPayload ).put( "purchaseToken", UUID.randomUUID().toString() );
        purchases.put( buyingSku, purchase );
        buyingSku = null;
        // No INAPP_DATA_SIGNATURE extra is given, unlike the store, which signs the purchase data.
        return new Intent().putExtra( "RESPONSE_CODE", RESULT_OK ).putExtra( "INAPP_PURCHASE_DATA", purchase.toString() );
    }

    @Override
    public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ) throws RemoteException {
        ArrayList<String> details = new ArrayList<String>();
        for( String sku : skusBundle.getStringArrayList( "ITEM_ID_LIST" ) )
            if( products.containsKey( sku ) ) details.add( products.get( sku ) );
        Bundle answer = response( RESULT_OK );
        answer.putStringArrayList( "DETAILS_LIST", details );
        return answer;
    }

    @Override
    public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) throws RemoteException {
        if( !products.containsKey( sku ) ) return response( RESULT_ITEM_UNAVAILABLE );
        if( purchases.containsKey( sku ) ) return response( RESULT_ITEM_ALREADY_OWNED );
        buyingSku = sku;
        buyingPayload = developerPayload;
        Intent buyScreen = new Intent( "com.android.vending.billing.PURCHASE" ).setPackage( "com.android.vending" ).putExtra( "sku", sku );
        Bundle answer = response( RESULT_OK );
        answer.putParcelable( "BUY_INTENT", PendingIntent.getActivity( context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE ) );
        return answer;
    }

    /** All owned purchases fit on one page, so no continuation token is given. */
    @Override
    public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) throws RemoteException {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>();
        for( Map.Entry<String, JSONObject> purchase : purchases.entrySet() ) {
            skus.add( purchase.getKey() );
            data.add( purchase.getValue().toString() );
        }
        Bundle answer = response( RESULT_OK );
        answer.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", skus );
        // No INAPP_DATA_SIGNATURE_LIST is given, unlike the store.
        answer.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
        answer.putString( "INAPP_CONTINUATION_TOKEN", null );
        return answer;
    }

    @Override
    public int consumePurchase( int apiVersion, String packageName, String purchaseToken ) throws RemoteException {
        for( Map.Entry<String, JSONObject> purchase : purchases.entrySet() ) {
            if( purchase.getValue().optString( "purchaseToken" ).equals( purchaseToken ) ) {
                purchases.remove( purchase.getKey() );
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response( int code ) {
        Bundle answer = new Bundle();
        answer.putInt( "RESPONSE_CODE", code );
        return answer;
    }
}

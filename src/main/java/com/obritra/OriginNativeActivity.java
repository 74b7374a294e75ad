/*
 * Connects native code, started through NativeActivity, to Android services: text-input dialogs,
 * expansion-file (OBB) setup, runtime permissions, in-app billing, Google Play game services,
 * Wi-Fi P2P matches, Chartboost ads, device queries and HTTP requests. Native code calls the
 * static methods, and they reach the running activity through the static nativeActivity field, so
 * that field must point at this instance before onCreate runs. Results go back to native code
 * through OriginJNIFunctions callbacks, fired from UI-thread runnables, billing calls and
 * onActivityResult. Startup goes from onCreate to the permission check and then to
 * allPermissionsGrantedContinue. That method either fetches or verifies the expansion files, or
 * calls startOrigin to launch the native side.
 */
package com.obritra;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.chartboost.sdk.Chartboost;
import com.obritra.game.AppVars;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.multiplayer.Invitation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class OriginNativeActivity extends NativeActivity {
    /**
     * These are compared against the RESPONSE_CODE value in billing-service bundles and purchase
     * result intents: 0 means the call succeeded and 1 means the user cancelled.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * Every static method dereferences this handle without a null check, and onCreate uses it to
     * build dialogs and query services, so it must be assigned before onCreate runs.
     */
    public static OriginNativeActivity nativeActivity = null;
    FMGoogleApi googleApi = null;
    /**
     * Stays null below Android 4.1 (Jelly Bean). The callers here check it before use, and either
     * do nothing or send native code an error.
     */
    WiFiP2PHandler wifip2p = null;
    /**
     * Checked by authenticate so it does not start a new login while an error-resolution activity
     * is open. It is cleared when that activity returns with REQUEST_RESOLVE_ERROR.
     */
    boolean resolvingGoogleApiError = false;
    /**
     * Computed once in onCreate and also pushed to native code there. While it is false, vibrate
     * does nothing.
     */
    public static boolean hasVibrate = false;

    public static final String TAG = "nativeactivity";

    static {
        // Loaded in the static initializer, before any instance exists, so the JNI calls onCreate
        // makes before super.onCreate already have their native code available.
        System.loadLibrary("origingame");
    }

    /**
     * One shared text field and dialog are reused for every showKeyboard request. They are built
     * in onCreate and the dialog reference is dropped in onDestroy.
     */
    public static EditText mTextInputWidget;
    public static AlertDialog mTextInputDialog;
    /**
     * Created in onCreate after super.onCreate. onStart and onStop connect and disconnect its
     * client stub, and the try-again button retries through its download method.
     */
    ObbDownloader obbDownloader;

    /**
     * obbDialog shows progress text, obbTryAgainDialog offers a retry, and permissionDialog
     * re-requests permissions. All three are built once in onCreate, only shown and retexted
     * later, and dismissed and nulled in onDestroy.
     */
    public static AlertDialog obbDialog;
    public static AlertDialog obbTryAgainDialog;
    public static AlertDialog permissionDialog;

    /**
     * The billing binder is set when the bind in onCreate connects and cleared if the service
     * disconnects. The ServiceConnection is kept so onDestroy can unbind it.
     */
    public static IInAppBillingService mService = null;
    public static ServiceConnection mServiceConn = null;

    /**
     * A pending product query from native code. requestProductsExecute runs it once, clears it,
     * and sets requestedProductsDone, which blocks any later query.
     */
    public static String[] requestedProducts = null;
    public static int numRequestedProducts = 0;
    public static boolean requestedProductsDone = false;

    /**
     * Set in the retry dialog's onShow listener and cleared only after a retry succeeds.
     * showObbTryAgainMessage tests this flag rather than isShowing to decide whether to call show
     * again.
     */
    public static boolean obbTryAgainShowing = false;

    public static final int PLAYER_STATE_INTIAL = 0;
    public static final int PLAYER_STATE_DISCONNECTED = 1;
    public static final int PLAYER_STATE_CONNECTED = 2;

    public static final int MATCH_STATE_DISCONNECTED = 1;

    public static final int END_MATCH_REASON_UNKNOWN = 0;
    public static final int END_MATCH_REASON_ERROR = 1;

    /**
     * Request code for the purchase flow started in makePurchase. The PURCHASE_ values that follow
     * are the status passed as the first argument to originOnPurchaseResult, and restorePurchases
     * also sends PURCHASE_RESULT_SUCCESS once for each owned item.
     */
    public static final int ACTIVITY_RESULT_PURCHASE = 1001;
    public static final int PURCHASE_RESULT_FAIL = 0;
    public static final int PURCHASE_RESULT_SUCCESS = 1;
    public static final int PURCHASE_RESULT_CANCELLED = 2;
    public static final int PURCHASE_RESTORE_FAIL = 3;
    public static final int PURCHASE_RESTORE_SUCCESS = 4;

    public static final int LOCAL_MATCH_PLAYER_STATE_UNAVAILABLE = 0;
    public static final int LOCAL_MATCH_PLAYER_STATE_AVAILABLE = 1;
    public static final int LOCAL_MATCH_PLAYER_STATE_CONNECTING = 2;
    public static final int LOCAL_MATCH_PLAYER_STATE_CONNECTED = 3;
    public static final int LOCAL_MATCH_PLAYER_STATE_DISCONNECTED = 4;

    public static final int REQUEST_RESOLVE_ERROR = 1002; //google play services user error resolution activity

    public static final int ACHIEVEMENT_INTENT = 1003;
    public static final int LEADERBOARD_INTENT = 1004;
    public static final int INVITATIONS_INTENT = 1005;

    public static final int CLOUD_UPLOAD_ERROR = 0;
    public static final int CLOUD_UPLOAD_SUCCESSFUL = 1;
    public static final int CLOUD_UPLOAD_NOT_AVAILABLE = 2; //googleplaydata not available
    public static final int CLOUD_DOWNLOAD_ERROR = 3;
    public static final int CLOUD_DOWNLOAD_SUCCESSFUL = 4;
    public static final int CLOUD_DOWNLOAD_NOT_AVAILABLE = 5;
    public static final int CLOUD_BUSY = 6;
    public static final int CLOUD_DATA_TOO_LARGE = 7;

    /**
     * Runs on the UI thread, so each runOnUiThread block below executes at once and its dialogs
     * exist before super.onCreate starts the native side. The steps run in this order: text-input
     * dialog, vibrator check, NativeActivity setup, ad SDK, billing bind, OBB and permission
     * dialogs, Google and Wi-Fi P2P helpers, and finally the permission check that may continue
     * startup.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        if( nativeActivity == null ) {
            Log.e(TAG, "ERROR: native activity is null");
        }

        // Window features have to be requested before the window content is created, so the title
        // bar and fullscreen flags are set ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //set up stuff for android text input
        nativeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(nativeActivity);
                mTextInputWidget = new EditText(nativeActivity);
                mTextInputWidget.setGravity(Gravity.CENTER);
                mTextInputWidget.setHint("");
                mTextInputWidget.setLines(1);
                mTextInputWidget.setMaxLines(1);
                mTextInputWidget.setInputType(InputType.TYPE_CLASS_TEXT);
                InputFilter[] filterArray = new InputFilter[1];
                // The default cap is 1000 characters. showKeyboard replaces this filter with the
                // caller's limit on each call.
                filterArray[0] = new InputFilter.LengthFilter(1000);
                mTextInputWidget.setFilters(filterArray);
                builder.setTitle("");
                builder.setMessage("");
                builder.setView(mTextInputWidget);

                // OK sends the typed text to native code, hides the soft keyboard using the
                // field's window token, and then closes the dialog.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        OriginJNIFunctions.originReceiveInputText(mTextInputWidget.getText().toString());

                        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);

                        dialog.cancel();
                        return;
                    }
                });
                // The keyboard's Done action submits the same way as OK. Returning false leaves
                // the default editor-action handling in place.
                mTextInputWidget.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent evt) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            OriginJNIFunctions.originReceiveInputText(mTextInputWidget.getText().toString());


                            InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            im.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);

                            mTextInputDialog.cancel();
                        }

                        return false;
                    }
                });

                // Cancel still reports text, as an empty string, so native code gets the same
                // value as when an empty field is submitted.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        OriginJNIFunctions.originReceiveInputText("");

                        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);

                        dialog.cancel();
                        return;
                    }
                });


                mTextInputDialog = builder.create();
                // Back and outside touches cannot close the dialog. It closes only through OK,
                // Done or Cancel, and each of those reports a string to native code.
                mTextInputDialog.setCancelable(false);
                mTextInputDialog.setCanceledOnTouchOutside(false);
            }
        });


        // hasVibrator exists only from Honeycomb (API 11). On older releases any non-null vibrator
        // service counts as present; for example, an API 10 device with the service sets
        // hasVibrate to true.
        Vibrator v = (Vibrator)nativeActivity.getSystemService(Context.VIBRATOR_SERVICE);
        hasVibrate = false;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if( v != null && v.hasVibrator() ) hasVibrate = true;
        }
        else {
            if( v != null ) hasVibrate = true;
        }
        OriginJNIFunctions.originSetHasVibrate(hasVibrate);

        Log.v("NativeActivity", "done initializing java side, call super and proceed with launch");

        //call nativeactivity onCreate
        super.onCreate(savedInstanceState);

        //chartboost startup
        FMChartboost.initIfNecessary();



        //connect purchases service
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                // The product query needs both this binder and a pending list from
                // requestProducts, which may arrive in either order. Whichever event comes second
                // finds both ready and runs the query.
                mService = IInAppBillingService.Stub.asInterface(service);
                requestProductsExecute();
            }
        };

        // The bind intent names its package explicitly because newer Android releases reject
        // implicit service intents. BIND_AUTO_CREATE starts the billing service if needed, and
        // onDestroy unbinds it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        this.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);



        // Builds the OBB progress, OBB retry and permission dialogs once. showObbMessage,
        // showObbTryAgainMessage and showPermissionDialog only show them and change their message.
        nativeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(nativeActivity);
                builder.setTitle("Preparing Files");
                builder.setMessage("Initializing...");

                obbDialog = builder.create();
                obbDialog.setCancelable(false);
                obbDialog.setCanceledOnTouchOutside(false);







                //obb failed dialog
                builder = new AlertDialog.Builder(nativeActivity);
                builder.setTitle("Preparing Files");
                builder.setMessage("");


                // A positive button must be declared so getButton can return it after show. Its
                // default click would dismiss the dialog, so the onShow listener below replaces
                // the button's click handler, and the dialog stays up when a retry fails.
                builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        return;
                    }
                });

                obbTryAgainDialog = builder.create();
                obbTryAgainDialog.setCancelable(false);
                obbTryAgainDialog.setCanceledOnTouchOutside(false);
                obbTryAgainDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        obbTryAgainShowing = true;
                        Button b = obbTryAgainDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Only a true result from download() hides the retry dialog and
                                // switches back to the progress dialog; on false it stays so the
                                // user can tap again. Calling hide instead of dismiss keeps the
                                // dialog for later showObbTryAgainMessage calls.
                                boolean hide = false;
                                if( obbDownloader != null ) {
                                    hide = obbDownloader.download();
                                }
                                if( hide ) {
                                    obbTryAgainDialog.hide();
                                    obbTryAgainShowing = false;
                                    showObbMessage("Initializing...");
                                }
                            }
                        });
                    }
                });




                //permission dialog
                permissionDialog = new AlertDialog.Builder(nativeActivity)
                        .setMessage("")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Requests every permission currently collected in
                                // permissionsToAskFor. The answer comes back through
                                // onRequestPermissionsResult with REQUEST_PERMISSIONS, which
                                // FMPermissionHelper checks.
                                ActivityCompat.requestPermissions(nativeActivity, FMPermissionHelper.permissionsToAskFor.toArray(new String[FMPermissionHelper.permissionsToAskFor.size()]), FMPermissionHelper.REQUEST_PERMISSIONS);
                            }
                        })
                        .setCancelable(false)
                        .create();



            }
        });

        //set up multiplayer object
        if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS ) {
            Log.e("MILES", "google play services available!");
        }
        else {
            Log.e("MILES", "google play services unavailable..." + GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
        }
        googleApi = new FMGoogleApi();

        // wifi p2p requires android 4.1.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            wifip2p = new WiFiP2PHandler();
        else
            wifip2p = null;



        //set up obb downloader
        obbDownloader = new ObbDownloader();


        //obb permissions
        FMPermissionHelper.permissions.add(new FMPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "x", true));
        FMPermissionHelper.permissions.add(new FMPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "x", true));

        //google play permissions
        FMPermissionHelper.permissions.add(new FMPermission(Manifest.permission.GET_ACCOUNTS, "x", false));

        //only check for permissions if chartboost is included
        if( !AppVars.getChartboostAppId().isEmpty() && !AppVars.getChartboostAppSig().isEmpty() ) {
            FMPermissionHelper.permissions.add(new FMPermission(Manifest.permission.READ_PHONE_STATE, "x", false));
        }

        //request permissions
        boolean permissions = FMPermissionHelper.checkPermissions(false);
        // When the check fails, startup pauses here. OBB handling and the native launch wait until
        // allPermissionsGrantedContinue is called later.
        if( !permissions ) Log.e(TAG, "required permissions are not granted; will keep requesting permission");
        else allPermissionsGrantedContinue();
    }

    //called either directly from onCreate, or once the requested permissions have been granted
    public void allPermissionsGrantedContinue(){
        //now that we have permissions, we can proceed
        if( !obbDownloader.expansionFilesDelivered() ){
            obbDownloader.download(); //don't care about return value, we are still working with async callbacks
        }
        else {
            // The expansion files are already present here: they are verified when
            // checkIfVerifyNeeded asks for it, and otherwise the game launches at once. Of the
            // three branches, only this last one calls startOrigin directly.
            if( obbDownloader.checkIfVerifyNeeded() ) {
                obbDownloader.verifyObb();
            }
            else {
                startOrigin();
            }
        }
    }

    /**
     * Immersive sticky mode is reapplied on every focus gain, so it returns after dialogs or the
     * keyboard take focus. Below KitKat only the fullscreen window flag set in onCreate applies.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View decorView = getWindow().getDecorView();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            if (hasFocus) {
                int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Undoes onCreate's setup. The static dialogs are dismissed and nulled so the static fields
     * stop referring to this activity's windows, the billing service is unbound, the keyboard is
     * hidden, and any Google or Wi-Fi P2P match is ended.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if( !AppVars.getChartboostAppId().isEmpty() )
            Chartboost.onDestroy(this);

        if( obbTryAgainDialog != null ) {
            obbTryAgainDialog.dismiss();
            obbTryAgainDialog = null;
        }

        if( obbDialog != null ) {
            obbDialog.dismiss();
            obbDialog = null;
        }

        if( mTextInputDialog != null ) {
            mTextInputDialog.dismiss();
            mTextInputDialog = null;
        }

        if( permissionDialog != null ) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        if( mServiceConn != null )
            unbindService(mServiceConn);

        //close keyboard
        InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);

        if( googleApi.googleApiClient != null ) {
            googleApi.unregisterCallbacks();
            googleApi.endMatch();
            googleApi.appCloseManualOnLeftRoom();
        }
        if( wifip2p != null ) {
            wifip2p.endMatch();
        }
    }

    /**
     * On pause, the ad SDK is told, the keyboard is hidden if the text field is showing, and the
     * Google and Wi-Fi P2P helpers pause and end their matches when they exist.
     */
    @Override
    public void onPause() {
        super.onPause();

        if( !AppVars.getChartboostAppId().isEmpty() )
            Chartboost.onPause(this);


        //close keyboard, if neccessary
        if( mTextInputWidget.isShown() ) {
            InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);
        }

        if( googleApi.googleApiClient != null ) {
            googleApi.unregisterCallbacks();
            googleApi.onPause();
            googleApi.endMatch();
            googleApi.appCloseManualOnLeftRoom();
        }
        if( wifip2p != null ) {
            wifip2p.onPause();
            wifip2p.endMatch();
        }
    }

    /**
     * Runs when a stopped activity comes back, after onStop, and tells native code so it can react
     * to the restart.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();
        OriginJNIFunctions.originRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if( !AppVars.getChartboostAppId().isEmpty() )
            Chartboost.onResume(this);


        if( mTextInputWidget.isShown() ) {
        }

        // Registers the callbacks that onPause unregistered and resumes both multiplayer helpers.
        if( googleApi != null ) {
            googleApi.registerCallbacks();
            googleApi.onResume();
        }
        if( wifip2p != null ) {
            wifip2p.onResume();
        }
    }

    /**
     * Reconnects the downloader client stub that onStop released. It logs back into Google only
     * while shouldBeLoggedIn is set, and onActivityResult clears that flag when the user cancels
     * error resolution.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if( !AppVars.getChartboostAppId().isEmpty() )
            Chartboost.onStart(this);

        if( obbDownloader.mDownloaderClientStub != null ) {
            obbDownloader.mDownloaderClientStub.connect(this);
        }

        if( googleApi != null ) {
            if( googleApi.shouldBeLoggedIn ) googleApi.logIn();
            googleApi.registerCallbacks();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if( !AppVars.getChartboostAppId().isEmpty() )
            Chartboost.onStop(this);

        //release connection to the downloader service
        if( obbDownloader.mDownloaderClientStub != null ) {
            obbDownloader.mDownloaderClientStub.disconnect(this);
        }

        if( googleApi.googleApiClient != null ) {
            //cleanup
            googleApi.endMatch();
            googleApi.appCloseManualOnLeftRoom();
            googleApi.unregisterCallbacks();

            googleApi.googleApiClient.disconnect();
        }
        if( wifip2p != null ) {
            wifip2p.onPause();
            wifip2p.endMatch();
        }

        // Both callbacks are sent on every stop, whether or not a match was active, so native code
        // hears of a match end and a matchmaking error each time the activity stops.
        OriginJNIFunctions.originOnMatchEnd(MATCH_STATE_DISCONNECTED);
        OriginJNIFunctions.originOnMatchMakingError("Please restart multiplayer.");
    }

    /**
     * When a Chartboost app id is configured, Chartboost gets the back press first. If it reports
     * the press as not handled, or no id is set, the default Activity handling runs.
     */
    @Override
    public void onBackPressed()
    {
        //let chartboost handle it first, if present
        if( AppVars.getChartboostAppId().isEmpty() || !Chartboost.onBackPressed() )
            super.onBackPressed();
    }



    /**
     * Last step of startup. It cancels the progress dialog if it is showing, then calls into
     * native code to start.
     */
    public void startOrigin() {
        //hide obb dialog
        if( obbDialog.isShowing() ) obbDialog.cancel();

        //launch
        OriginJNIFunctions.originStart();
    }



    //Simple java functions that can be called from c++ when automatic JNI conversion can be used
    public static void showKeyboard(final String title, final String message, final String hint, final String existing, final int maxNumChars) {
        // Returns without doing anything while the activity is finishing. Otherwise it
        // reconfigures the shared dialog on the UI thread, and the chosen text arrives later
        // through originReceiveInputText.
        if( nativeActivity.isFinishing() ) return;

        nativeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputFilter[] filterArray = new InputFilter[1];
                // The input filter also applies to the setText call below. With maxNumChars 12,
                // for example, an existing value of 20 characters is cut to its first 12.
                filterArray[0] = new InputFilter.LengthFilter(maxNumChars);
                mTextInputWidget.setFilters(filterArray);

                mTextInputWidget.setText(existing);
                mTextInputWidget.setHint(hint);
                mTextInputDialog.setTitle(title);
                mTextInputDialog.setMessage(message);

                //move cursor to end of string instead of defaulting to start
                mTextInputWidget.setSelection(mTextInputWidget.length());

                mTextInputDialog.show();

                // toggleSoftInput would close a keyboard that was already open, so it is hidden
                // first and the toggle then always opens it.
                InputMethodManager imm = (InputMethodManager)nativeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                //close keyboard in case it was open
                imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);
                //show keyboard
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                mTextInputWidget.requestFocus();
            }
        });
    }



    /**
     * Gives a 150-millisecond pulse on the UI thread. Nothing happens on devices where onCreate
     * found no vibrator.
     */
    public static void vibrate() {
        nativeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                    Vibrator v = (Vibrator)nativeActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    if( hasVibrate ) v.vibrate(150);

            }
        });
    }

    /**
     * Prefers the app's external files directory when storage is mounted and that directory is
     * available, and falls back to internal files otherwise. A trailing slash is added if missing,
     * so '/x/files' becomes '/x/files/'.
     */
    public static String getResourceDir() {
        Context context = nativeActivity.getApplicationContext();

        String state = Environment.getExternalStorageState();
        String baseDir = "";
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File baseDirFile = context.getExternalFilesDir(null);
            if( baseDirFile == null ) {
                baseDir = context.getFilesDir().getAbsolutePath();
            }
            else {
                baseDir = baseDirFile.getAbsolutePath();
            }
        } else {
            baseDir = context.getFilesDir().getAbsolutePath();
        }

        if( baseDir.charAt(baseDir.length() - 1) !=  '/' ) baseDir += "/";
        return baseDir;
    }

    public static String getMainObb() {
        return nativeActivity.obbDownloader.getMainObb();
    }

    public static String getPatchObb() {
        return nativeActivity.obbDownloader.getPatchObb();
    }

    /**
     * Returns total device memory in megabytes, or -1 if it cannot be read. For example, a
     * totalMem of 3221225472 bytes divided by 1048576 gives 3072.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int getRAM() {
        int ramMB = -1;
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            ActivityManager actManager = (ActivityManager) nativeActivity.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            Log.d(TAG, "checking ram: avail: " + (int) (memInfo.availMem / (1024 * 1024)) + " total: " + (int) (memInfo.totalMem / (1024 * 1024)));
            ramMB = (int) (memInfo.totalMem / (1024 * 1024));
        }
        else {
            // Before Jelly Bean, MemoryInfo has no totalMem, so the first /proc/meminfo line is
            // read instead, for example 'MemTotal: 1024000 kB'. It is split on whitespace, and
            // field 1 is divided by 1024, giving 1000 MB; an IOException leaves the result at -1.
            final String filePath = "/proc/meminfo";
            try {
                FileReader fr = new FileReader(filePath);
                BufferedReader br = new BufferedReader(fr, 8192);

                String line = br.readLine();

                String memTotalFields[] = line.split("\\s+");
                Log.e("ram", line);

                Log.e("ram", br.readLine());

                float totalRAM = (float) (Float.parseFloat(memTotalFields[1]) / 1024.0);
                br.close();

                ramMB = (int)totalRAM;
            } catch (IOException e) {

            }
        }

        return ramMB;
    }


    /**
     * Looks up the application label for this package and returns 'unknown' if the lookup fails.
     */
    public static String getAppName() {
        String name = "unknown";
        Context context = nativeActivity.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        try{
            ApplicationInfo ai = pm.getApplicationInfo( getAppId(), 0);
            name = (String) pm.getApplicationLabel(ai);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("NativeActivity","couldn't get app name");
        }
        return name;
    }

    public static String getAppId() {
        return nativeActivity.getPackageName();
    }

    /**
     * Returns versionName from the package info, or '1.0' if the package lookup fails.
     */
    public static String getAppVersion() {
        PackageInfo pInfo;
        String version = "1.0";
        Context context = nativeActivity.getApplicationContext();
        try {
            pInfo = context.getPackageManager().getPackageInfo( getAppId(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NativeActivity","couldn't get app version");
        }
        return version;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }


    /**
     * Only the first letter of the manufacturer is upper-cased: 'abc' with model 'X1' gives 'Abc
     * X1'. An empty manufacturer is left as is, which gives ' X1'.
     */
    public static String getMachineName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manufacturer.length() > 0) {
            manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.getDefault()) + manufacturer.substring(1);
        }

        return manufacturer + " " + model;
    }

    public static String getUniqueId() {
        return Settings.Secure.getString(nativeActivity.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Keeps input devices that report a gamepad or joystick source and also have either an A
     * button (checked only on KitKat and later) or one of the hat, X, Y, Z or RZ axes. IDs come
     * back in the order InputDevice lists them, with duplicates skipped.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int[] getGameControllerIds() {//NOTE: this function requires API level 12+
        ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Verify that the device has gamepad buttons, control sticks, or both.
            if (((sources & InputDevice.SOURCE_GAMEPAD)
                    == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK)
                    == InputDevice.SOURCE_JOYSTICK)) {
                boolean doIt = false;
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                    boolean[] keys = dev.hasKeys(KeyEvent.KEYCODE_BUTTON_A);
                    if (keys[0]) {
                        doIt = true;
                    }
                }

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
                    List<InputDevice.MotionRange> ranges = dev.getMotionRanges();
                    for( InputDevice.MotionRange range : ranges ) {
                        int axis = range.getAxis();
                        if( axis == MotionEvent.AXIS_HAT_X || axis == MotionEvent.AXIS_HAT_Y || axis == MotionEvent.AXIS_X || axis == MotionEvent.AXIS_Y
                                || axis == MotionEvent.AXIS_Z || axis == MotionEvent.AXIS_RZ ) {
                            doIt = true;
                        }
                    }
                }
                if( doIt ){
                    // This device is a game controller. Store its device ID.
                    if (!gameControllerDeviceIds.contains(deviceId)) {
                        gameControllerDeviceIds.add(deviceId);
                    }
                }
            }

        }
        int[] ret = new int[gameControllerDeviceIds.size()];
        for( int i=0; i<gameControllerDeviceIds.size(); ++i ) {
            ret[i] = gameControllerDeviceIds.get(i);
        }
        return ret;
    }


    /**
     * Works in density-independent pixels, and any smallest side above 600 dp counts as a tablet,
     * since both branches return true. For example, 1200x1920 pixels at density 2.0 is 600x960 dp;
     * 600 is not above 600, so the result is false.
     */
    public static boolean isTablet() {
        DisplayMetrics metrics = new DisplayMetrics();
        nativeActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width_pixels = metrics.widthPixels;
        int height_pixels = metrics.heightPixels;

        float scaleFactor = metrics.density;

        float width_dp = width_pixels / scaleFactor;
        float height_dp = height_pixels / scaleFactor;

        float smallestWidth_dp = Math.min(width_dp, height_dp);

        if( smallestWidth_dp > 720 ) {
            //device is a 10" tablet
            return true;
        }
        if( smallestWidth_dp > 600 ) {
            //device is a 7" tablet
            return true;
        }
        //device is a smartphone, less than 600dp (pixel) wide
        return false;
    }



    /**
     * Returns true only when there is an active network and it reports itself connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)nativeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Looks only at the Wi-Fi network type, so other active connections do not count.
     */
    public static boolean isWifiAvailable() {
        ConnectivityManager connManager = (ConnectivityManager)nativeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if( mWifi != null ) {
            if (mWifi.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWifiP2pAvailable() {
        return nativeActivity.wifip2p != null && nativeActivity.wifip2p.isAvailable();
    }

    public static void launchURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        nativeActivity.startActivity(i);
    }

    /**
     * appPackageName becomes the id query parameter of a store details page, tried first with the
     * market scheme.
     */
    public static void showAppInAppStore(String appPackageName) {


        Log.d(TAG, "opening app in app store: " + appPackageName);

        //fall back to the browser if no store app can handle the market link
        try {
            nativeActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            nativeActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }

        return;
    }


    public static void saveToCloud(byte[] data, boolean immediate) {
        nativeActivity.googleApi.saveToCloud(data, immediate);
    }



    public static void loadFromCloud() {
        nativeActivity.googleApi.loadFromCloud();
    }


    /**
     * Returns the current time in whole seconds since the epoch. The millisecond time is divided
     * by 1000 with long division, so the fraction is dropped before the value becomes a double.
     */
    public static double getCloudDate() {
        Date today = Calendar.getInstance().getTime();
        return today.getTime() / 1000L;
    }

    /**
     * Reverses getCloudDate by multiplying seconds back to milliseconds. The result uses US
     * English: month without a leading zero, two-digit day, the word 'at', 12-hour time and an
     * AM/PM marker.
     */
    public static String getCloudDateString(double secondsSinceEpoch) {
        Date d = new Date();
        d.setTime((long)(secondsSinceEpoch * 1000));

        SimpleDateFormat sdf = new SimpleDateFormat("M/dd 'at' h:mm a", Locale.US);
        return sdf.format(d);
    }



    /**
     * Stores the request and tries it at once. If the billing service is not bound yet,
     * onServiceConnected runs it later.
     */
    public static void requestProducts(String[] productNames, int numProducts) {
        numRequestedProducts = numProducts;
        requestedProducts = productNames;

        requestProductsExecute();
    }

    /**
     * Runs the product query at most once. requestedProductsDone is never cleared in this class,
     * so any request after the first returns here without querying.
     */
    public static void requestProductsExecute() {
        Log.d("billing", "requesting " + numRequestedProducts + " products for " + nativeActivity.getPackageName());
        if( !requestedProductsDone && numRequestedProducts != 0 && mService != null ) {

            ArrayList<String> skuList = new ArrayList<String>();
            // The loop is bounded by numRequestedProducts, not the array length, so the count must
            // not exceed requestedProducts.length.
            for( int i=0; i<numRequestedProducts; ++i ) {
                Log.d("billing", "--> requesting: " + i + " : " + requestedProducts[i]);
                skuList.add(requestedProducts[i]);
            }

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            try {
                // Uses version 3 of the billing API. Each DETAILS_LIST entry is a JSON string
                // whose productId, title, description and price are passed on to native code.
                Bundle skuDetails = mService.getSkuDetails(3, nativeActivity.getPackageName(), "inapp", querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                Log.d("billing", "iap response: " + response);
                Log.d("billing", skuDetails.toString());
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (responseList != null) {
                        Log.d("billing", "num iap responses: " + responseList.size());
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String productTitle = object.getString("title");
                            // Strips a trailing parenthesized suffix from the title: 'Gold Pack
                            // (Demo)' becomes 'Gold Pack ', with the space kept. The match starts
                            // at the first '(', so 'A (b) c (d)' becomes 'A '.
                            String pattern = "\\(.*?\\)$";
                            productTitle = productTitle.replaceAll(pattern, "");

                            Log.d("billing", "got product: " + object.getString("productId") + ", " + productTitle);
                            OriginJNIFunctions.originAddAvailableProduct(object.getString("productId"), productTitle, object.getString("description"), object.getString("price"));
                        }
                    } else {
                        Log.e("billing", "response list is null, response code: " + response);
                    }
                } else {
                    Log.e("billing", "invalid response code: " + response);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set even after a bad response code or an exception, so a failed query is never
            // retried.
            requestedProductsDone = true;
            numRequestedProducts = 0;
            requestedProducts = null;
        }
    }

    /**
     * Consumable items get the developer payload 'consumable', which checkAndConsumePurchase and
     * onActivityResult read back to decide whether to consume. When the store UI starts, the
     * outcome arrives in onActivityResult under ACTIVITY_RESULT_PURCHASE; any other path reports a
     * failure directly.
     */
    public static void makePurchase(String itemId, boolean consumable) {

        try {
            String developerString = "";
            if( consumable ) developerString = "consumable";
            Bundle buyIntentBundle = mService.getBuyIntent(3, nativeActivity.getPackageName(), itemId, "inapp", developerString ); //developerPayload
            if( buyIntentBundle == null ) {
                OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, itemId, "buyIntentBundle is null");
            }
            else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // A missing BUY_INTENT is handled as an item that is already owned.
                // Non-consumables fail at once; consumables are consumed first and the buy intent
                // is requested one more time.
                if (pendingIntent == null) {

                        if( !consumable ) {
                            OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, itemId, "You have already purchased the non-consumable product: " + itemId);
                            return;
                        }
                        else {
                            //an earlier consumable purchase may still be owned, so consume it before rebuying if necessary
                            Log.v("billing", "PendingIntent is null, try to consume if necessary");
                            boolean success = checkAndConsumePurchase(itemId);
                            if( !success ) {
                                OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, itemId, "error consuming purchase: " + itemId);
                                return;
                            }
                            else {
                                //try to makepurchase again
                                buyIntentBundle = mService.getBuyIntent(3, nativeActivity.getPackageName(), itemId, "inapp", developerString ); //developerPayload
                                pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                if( pendingIntent == null ) {
                                    OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, itemId, "consume successful, but pendingIntent is null");
                                    return;
                                }
                            }
                        }

                }
                // The empty Intent adds no fill-in values and all three flag arguments are zero.
                nativeActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), ACTIVITY_RESULT_PURCHASE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
        } catch (RemoteException e) {
            OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, itemId, "error: RemoteException");
        } catch (IntentSender.SendIntentException e) {
            OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, itemId, "error: SendIntentException");
        }

    }

    /**
     * Pages through owned in-app items with the continuation token until no token comes back. Each
     * SKU is reported as PURCHASE_RESULT_SUCCESS, followed by one PURCHASE_RESTORE_SUCCESS at the
     * end. A failure on any page reports PURCHASE_RESTORE_FAIL and stops, after earlier pages have
     * already been reported.
     */
    public static void restorePurchases() {
        // look through all owned products and re-enable them
        String continuationToken = null;
        do {
            Bundle ownedItems;
            try {
                ownedItems = mService.getPurchases(3, nativeActivity.getPackageName(), "inapp", continuationToken);
            } catch (RemoteException e) {
                OriginJNIFunctions.originOnPurchaseResult(OriginNativeActivity.PURCHASE_RESTORE_FAIL, "", "restorePurchases: error getting existing purchases");
                return;
            }

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                for (int i = 0; i < ownedSkus.size(); ++i) {
                    String productId = ownedSkus.get(i);
                    Log.v("MILES", "restore existing purchase: " + productId);
                    OriginJNIFunctions.originOnPurchaseResult(OriginNativeActivity.PURCHASE_RESULT_SUCCESS, productId, "no error");
                }
            }
            else {
                OriginJNIFunctions.originOnPurchaseResult(OriginNativeActivity.PURCHASE_RESTORE_FAIL, "", "restorePurchases: error: " + response);
                return;
            }
        } while (continuationToken != null);

        OriginJNIFunctions.originOnPurchaseResult(OriginNativeActivity.PURCHASE_RESTORE_SUCCESS, "", "");
    }





    /**
     * Returns true only when an owned entry for the product has the payload 'consumable' and
     * consumePurchase answers OK. A non-consumable match, a failed fetch, a bad response code or
     * no match returns false, while a JSON or remote error on one entry moves on to the next.
     */
    public static boolean checkAndConsumePurchase(String productIdToConsume) {
        // look through all owned products for the one to consume
        String continuationToken = null;
        do {
            Bundle ownedItems;
            try {
                ownedItems = mService.getPurchases(3, nativeActivity.getPackageName(), "inapp", continuationToken);
            } catch (RemoteException e) {
                Log.e("billing", "checkAndConsumePurchase: error getting owned items");
                return false;
            }

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                for (int i = 0; i < ownedSkus.size(); ++i) {
                    String productId = ownedSkus.get(i);
                    if (productId.equals(productIdToConsume)) {

                        // INAPP_PURCHASE_DATA_LIST runs parallel to the SKU list, so the same
                        // index gives this product's purchase JSON with its token and payload.
                        String purchaseData = purchaseDataList.get(i);
                        try {
                            JSONObject jo = new JSONObject(purchaseData);

                            String token = jo.getString("purchaseToken");
                            String developerPayload = jo.getString("developerPayload");

                            if( developerPayload.equals("consumable") ) {
                                int consumeResponse = mService.consumePurchase(3, nativeActivity.getPackageName(), token);
                                if( consumeResponse != BILLING_RESPONSE_RESULT_OK  ) {
                                    Log.e("billing", "checkAndConsumePurchase: consume failed");
                                    return false;
                                }
                                Log.v("billing", "successfully consumed");
                                return true;

                            }
                            else {
                                //non-consumable, dont mess with it
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                return false;
            }
        } while (continuationToken != null);

        return false;
    }



    /**
     * Dispatches on the request code: Google sign-in error resolution, purchases, achievements and
     * invitations. Other codes, LEADERBOARD_INTENT among them, fall through with nothing done.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "on activity result: " + requestCode);
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            resolvingGoogleApiError = false;

            // After a successful resolution, a login starts only if the client is neither
            // connecting nor connected, so an attempt already under way is not started twice.
            if (resultCode == Activity.RESULT_OK) {
                if (!googleApi.googleApiClient.isConnecting() && !googleApi.googleApiClient.isConnected()) {
                    googleApi.registerCallbacks();
                    googleApi.logIn();
                }
            } else {
                Log.e("gameservices", "couldn't log in; user probably cancelled: " + resultCode + " == " + Activity.RESULT_CANCELED);
                googleApi.shouldBeLoggedIn = false; //needed if the user just cancels the resolve error
            }
        }
        else if (requestCode == ACTIVITY_RESULT_PURCHASE) {

            // RESPONSE_CODE defaults to 0 (OK) when it is absent, so a success also requires
            // resultCode to be RESULT_OK.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // Success is reported before the consume step. A consume that returns an error
                    // code is only logged, but a RemoteException sends a second, failing result
                    // with an empty product id.
                    OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_SUCCESS, jo.getString("productId"), "no error");

                    //now consume the purchase
                    String developerPayload = jo.getString("developerPayload");

                    if( developerPayload.equals("consumable") ) {
                        String token = jo.getString("purchaseToken");
                        int consumeResponse = mService.consumePurchase(3, nativeActivity.getPackageName(), token);
                        if( consumeResponse != BILLING_RESPONSE_RESULT_OK  ) {
                            Log.e("MILES", "consume failed");
                        }
                    }
                    else {
                        //non-consumable, we're done here
                    }
                }
                catch (JSONException e) {
                    OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, "", "failed to parse purchase data: " + purchaseData);
                    Log.e("billing", "failed to parse purchase data: " + purchaseData);
                }
                catch (RemoteException e) {
                    OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, "", "failed to make consume request");
                    Log.e("billing", "failed to make consume request");
                }
            }
            else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_CANCELLED, "", "");
            }
            else {
                OriginJNIFunctions.originOnPurchaseResult(PURCHASE_RESULT_FAIL, "", "error: " + resultCode);
                Log.e("billing", "error: " + resultCode);
            }
        }
        else if( requestCode == ACHIEVEMENT_INTENT ) {
            //no particular reaction to just returning from the achievements popup
        }
        else if( requestCode == INVITATIONS_INTENT ) {
            if( resultCode != Activity.RESULT_OK ) {
                Log.d(TAG, "cancelled invitation");
            }
            else {
                // The chosen invitation's id and variant are passed to native code.
                Invitation inv = data.getExtras().getParcelable("invitation");

                OriginJNIFunctions.originOnReceivedInvite(inv.getInvitationId(), inv.getVariant());
            }
        }
    }





    //start the request as an async task from the main thread
    public static void networkRequest(final int requestId, final String url, final byte[] postBody, final int numBytes, final boolean hasFiles) {
        // Posting to the main looper means the Networking task is created and executed on the main
        // thread even when native code calls from another thread. Only params[0] is set, to the
        // url; params[1] stays null.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Networking task = new Networking(requestId, postBody, numBytes, hasFiles);
                String[] params = new String[2];
                params[0] = url;
                task.execute(params);
            }
        });
    }

    /**
     * Progress and completion callback for a network request. A null response becomes an empty
     * array with length 0, so native code always gets a non-null buffer.
     */
    public static void requestEvent(int requestId, int type, ByteArrayBuffer response,
                                    int bytesSent, int bytesToSend, int bytesLoaded,
                                    int bytesToLoad) {

        ByteArrayBuffer empty = new ByteArrayBuffer(0);
        OriginJNIFunctions.originOnRequestEvent(requestId, type,
                response == null ? empty.buffer() : response.buffer(),
                response == null ? 0 : response.length(),
                bytesSent, bytesToSend, bytesLoaded,
                bytesToLoad);
        return;
    }





    /**
     * Shows the retry dialog only when obbTryAgainShowing says it is not up, then replaces its
     * message. Repeated calls while a retry is pending only update the text.
     */
    public static void showObbTryAgainMessage(final String message) {
        if( nativeActivity.isFinishing() ) return;

        //show obb dialog
        nativeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "check: " + obbTryAgainShowing + " vs " + obbTryAgainDialog.isShowing());

                if( !obbTryAgainShowing ) {
                    Log.d(TAG, "showing the try again dialog");
                    obbTryAgainDialog.show();
                }

                Log.d(TAG, "setting message: " + message);

                obbTryAgainDialog.setMessage(message);

            }
        });
    }

    /**
     * Shows the progress dialog if it is not already visible and sets its text. startOrigin
     * cancels it once launch begins.
     */
    public static void showObbMessage(final String message) {
        if( nativeActivity.isFinishing() ) return;

        //show obb dialog
        nativeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( !obbDialog.isShowing() ) {
                    obbDialog.show();
                }
                obbDialog.setMessage(message);


            }
        });
    }


    /**
     * Chooses the long or short duration and posts the toast on the UI thread with the application
     * context.
     */
    public static void showToast(final String message, final boolean showLongTime) {
        nativeActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int time = Toast.LENGTH_SHORT;
                if( showLongTime ) time = Toast.LENGTH_LONG;
                Toast.makeText(nativeActivity.getApplicationContext(), message, time).show();
            }
        });
    }

    /**
     * Finds the device's natural orientation. At rotation 0 or 180 the current orientation is the
     * natural one; at 90 or 270 it is the opposite. For example, rotation 90 while in portrait
     * means the natural orientation is landscape.
     */
    public int getDeviceDefaultOrientation() {
        WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }









    /**
     * Starts a login only when the helper exists and is not already connected. The other two cases
     * only log.
     */
    public static void googlePlayLogIn() {
        if( nativeActivity.googleApi == null ) {
            Log.e(TAG, "trying to log in, but google api is null");
        }
        else if( nativeActivity.googleApi.connected ) {
            Log.e(TAG, "trying to log in, but already logged in");
        }
        else {
            nativeActivity.googleApi.logIn();
        }
    }

    public static void googlePlayLogOut() {
        if( nativeActivity.googleApi == null ) {
            Log.e(TAG, "trying to log out, but google api is null");
        }
        else if( !nativeActivity.googleApi.connected ) {
            Log.e(TAG, "trying to log out, but already logged out");
        }
        else {
            nativeActivity.googleApi.logOut();
        }
    }

    /**
     * The achievement and leaderboard calls that follow do nothing when googleApi is null.
     */
    public static void showAchievements() {
        if( nativeActivity.googleApi != null )
            nativeActivity.googleApi.showAchievements();
    }

    public static void reportAchievement(String achId, int percentComplete) {
        if( nativeActivity.googleApi != null )
            nativeActivity.googleApi.reportAchievement(achId, percentComplete);
    }

    public static void showLeaderboard(String leaderboardId) {
        if( nativeActivity.googleApi != null )
            nativeActivity.googleApi.showLeaderboard(leaderboardId);
    }

    public static void reportScore(String leaderboardId, int score) {
        if( nativeActivity.googleApi != null )
            nativeActivity.googleApi.reportScore(leaderboardId, score);
    }



    public static void automatch(String[] invitees, int minPlayers, int maxPlayers, int groupId) {
        if( nativeActivity.googleApi != null )
            nativeActivity.googleApi.automatch(invitees, minPlayers, maxPlayers, groupId);
    }

    /**
     * Ends matches on both transports, skipping each one whose helper is null.
     */
    public static void endMatch() {
        if( nativeActivity.googleApi != null )
            nativeActivity.googleApi.endMatch();
        if( nativeActivity.wifip2p != null )
            nativeActivity.wifip2p.endMatch();
    }

    /**
     * Prefers the Google match when one exists and otherwise uses Wi-Fi P2P; with neither helper
     * the data is dropped. This method passes null for the participant list, while
     * sendMatchDataSpecific passes the caller's ids.
     */
    public static void sendMatchData(byte[] data, boolean reliable) {
        if( nativeActivity.googleApi != null && nativeActivity.googleApi.hasMatch() ) {
            nativeActivity.googleApi.sendMatchData(data, reliable, null);
        } else if( nativeActivity.wifip2p != null ) {
            nativeActivity.wifip2p.sendMatchData(data, reliable, null);
        }
    }

    public static void sendMatchDataSpecific(byte[] data, boolean reliable, String[] remoteParticipantIds) {
        if( nativeActivity.googleApi != null && nativeActivity.googleApi.hasMatch() )
            nativeActivity.googleApi.sendMatchData(data, reliable, remoteParticipantIds);
        else if( nativeActivity.wifip2p != null ) {
            nativeActivity.wifip2p.sendMatchData(data, reliable, remoteParticipantIds);
        }
    }

    public static void joinInvitationMatch(String invitationId) {
        if( nativeActivity.googleApi != null )
            nativeActivity.googleApi.joinInvitationMatch(invitationId);
    }

    /**
     * Only the Google helper is asked; it returns false when that helper is missing, and Wi-Fi P2P
     * matches are never consulted.
     */
    public static boolean waitingForMoreMatchPlayers() {
        if( nativeActivity.googleApi != null )
            return nativeActivity.googleApi.waitingForMorePlayers();
        return false;
    }

    public static void disconnectLocalPlayerFromOthers(String playerId) {
        if( nativeActivity.wifip2p != null ) {
            nativeActivity.wifip2p.disconnectPlayerFromOthers(playerId);
        }
    }

    /**
     * Skipped while an error-resolution activity is open, so no second login starts before
     * onActivityResult handles that result.
     */
    public static void authenticate() {
        if( nativeActivity.googleApi.googleApiClient!=null && !nativeActivity.resolvingGoogleApiError ) {
            nativeActivity.googleApi.registerCallbacks();
            nativeActivity.googleApi.logIn();
        }

    }

    /**
     * The Wi-Fi P2P device id replaces the Google id whenever a P2P match exists. The P2P device
     * name is used only when the Google name is empty.
     */
    public static void syncLocalPlayer() {
        //sends the local player's id and name to C++
        String id = "";
        String name = "";

        if( nativeActivity.googleApi.googleApiClient != null ) {
            id = nativeActivity.googleApi.getCurrentPlayerId();
            name = nativeActivity.googleApi.getCurrentPlayerName();
        }
        if( nativeActivity.wifip2p != null && nativeActivity.wifip2p.hasMatch() ) {
            id = nativeActivity.wifip2p.getThisDeviceId();
            if( name.equals("") ) {
                name = nativeActivity.wifip2p.getThisDeviceName();
            }
        }

        OriginJNIFunctions.originSyncLocalPlayer(id, name);
    }

    /**
     * Without Wi-Fi P2P, native code gets both an error and a match end, and an empty string is
     * returned. findWifiServers below reports only the error.
     */
    public static String startLocalMatchRoom(String sessionId, String displayName) {
        if( nativeActivity.wifip2p != null )
            return nativeActivity.wifip2p.startLocalMatchRoom(sessionId, displayName);
        else {
            OriginJNIFunctions.originOnMatchMakingError("Error, wifi p2p is not available on this device. Requires Android 4.1 (jellybean)");
            OriginJNIFunctions.originOnMatchEnd(END_MATCH_REASON_ERROR);
        }
        return "";
    }

    public static String findWifiServers(String sessionId, String displayName) {
        if( nativeActivity.wifip2p != null ) {
            return nativeActivity.wifip2p.findWifiServers(sessionId, displayName);
        }
        else {
            OriginJNIFunctions.originOnMatchMakingError("Error, wifi p2p is not available on this device. Requires Android 4.1 (jellybean)");
        }
        return "";
    }

    /**
     * Reports the same error and match end as startLocalMatchRoom when Wi-Fi P2P is unavailable.
     */
    public static void connectToWifiServer(String sessionId) {
        if( nativeActivity.wifip2p != null ) {
            nativeActivity.wifip2p.connectToWifiServer(sessionId);
        }
        else {
            OriginJNIFunctions.originOnMatchMakingError("Error, wifi p2p is not available on this device. Requires Android 4.1 (jellybean)");
            OriginJNIFunctions.originOnMatchEnd(END_MATCH_REASON_ERROR);
        }
    }

    public static void cancelLocalMatchConnectionResumeSearch() {
        if( nativeActivity.wifip2p != null ) {
            nativeActivity.wifip2p.endMatch();

            //go back to trying to accept new connections
            nativeActivity.wifip2p.restartFindWifiServers();

        }
    }

    public static void finishLocalMatchmaking() {
        if( nativeActivity.wifip2p != null ) {
            nativeActivity.wifip2p.finishMatchmaking();
        }
    }

    public static void stopBroadcastingHostedGroup() {
        if( nativeActivity.wifip2p != null ) {
            nativeActivity.wifip2p.stopBroadcastingHostedGroup();
        }
    }

    public static void resumeBroadcastingHostedGroup() {
        if( nativeActivity.wifip2p != null ) {
            nativeActivity.wifip2p.resumeBroadcastingHostedGroup();
        }
    }


    //chartboost
    public static void chartboostSetAutoCacheAds(boolean val) {
        // The Chartboost methods from here on pass straight through to FMChartboost.
        FMChartboost.setAutoCacheAds(val);
    }

    public static void chartboostSetShouldRequestInterstitialsInFirstSession(boolean val) {
        FMChartboost.setShouldRequestInterstitialsInFirstSession(val);
    }

    public static void chartboostCacheInterstitial(String location) {
        FMChartboost.cacheInterstitial(location);
    }

    public static void chartboostShowInterstitial(String location) {
        FMChartboost.showInterstitial(location);
    }

    public static boolean chartboostHasInterstitial(String location) {
        return FMChartboost.hasInterstitial(location);
    }

    public static void chartboostCacheRewardedVideo(String location) {
        FMChartboost.cacheRewardedVideo(location);
    }

    public static void chartboostShowRewardedVideo(String location) {
        FMChartboost.showRewardedVideo(location);
    }

    public static boolean chartboostHasRewardedVideo(String location) {
        return FMChartboost.hasRewardedVideo(location);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        //when user accepts or rejects permissions
        boolean handled = FMPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //if the helper didn't handle the result, pass it on to super
        if( !handled ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns without doing anything while the activity is finishing. The dialog is shown only if
     * it is not already visible, but its message is replaced on every call; its OK button requests
     * permissionsToAskFor again.
     */
    public static void showPermissionDialog( final String message ) {
        if( nativeActivity.isFinishing() ) return;

        nativeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "check: " + permissionDialog.isShowing());

                if( !permissionDialog.isShowing() ) {
                    Log.d(TAG, "showing the permission dialog");
                    permissionDialog.show();
                }

                Log.d(TAG, "setting message: " + message);
                permissionDialog.setMessage( message );
            }
        });
    }
}

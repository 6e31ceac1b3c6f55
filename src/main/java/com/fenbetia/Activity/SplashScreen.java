/*
 * Launch screen that applies the stored user's language, sends the Firebase installation id and
 * push token to the server, and looks for a USB printer before moving on. onCreate registers
 * usbReceiver for the permission-result action and for detach events, starts the Firebase lookup,
 * and then scans attached USB devices; permission results arrive later in usbReceiver. Printer
 * outcomes pass through handlePrinterState, which calls navigateToNextScreen, and a guard flag
 * lets only the first call schedule the one-second jump to ActivityContent or ActivityLogin. Token
 * syncing runs separately and writes the ah_firebase preferences only after the server reports
 * success.
 */
package com.fenbetia.Activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galla.app.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.fenbetia.view.ClickThrottle;

import locale.LocaleHelper;
import app.network.ApiRequest;
import app.network.JsonCallback;
import notification.NotificationUtils;
import usbprinter.PrinterService;
import app.util.AppUtils;
import app.util.PrefsStore;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseActivity {

    /**
     * Set by the Installations callback; if that lookup fails it stays empty and is sent to the
     * server as an empty installation_id.
     */
    String installationId = "";
    private com.google.firebase.crashlytics.FirebaseCrashlytics mFirebaseAnalytics;

    private void getFirebaseInstanceId(){


        // The token lookup is chained inside this callback, so installationId is already set, or
        // known to be unavailable, by the time onFirebaseToken runs.
        com.google.firebase.installations.FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {

                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        if (task.isSuccessful()) {
                            Log.d("Firebase", "Installation ID: " + task.getResult());
                            installationId = task.getResult();

                        } else {
                            Log.e("Firebase", "Unable to get Installation ID");
                        }

                        com.google.android.gms.tasks.Task<InstanceIdResult> instanceIdResult =
                                FirebaseInstanceId.getInstance().getInstanceId();
                        instanceIdResult.addOnSuccessListener(result -> onFirebaseToken(result))
                                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Log.i("FireBaseToken", "onFailure : " + e.toString());
                                    }
                                });
                    }
                });

    }

    private BroadcastReceiver pushReceiver;
    /**
     * Sends the token when none was saved before or the saved one differs, and skips an unchanged
     * token. Separately, a saved installation id that differs from the current one gets the token
     * too. Example: saved regId A and installation X, now token B and installation Y, sends (B, Y)
     * and then (B, X).
     */
    private void onFirebaseToken(InstanceIdResult instanceIdResult) {

        String newToken = instanceIdResult.getToken();
        // ah_firebase holds regId and installation_id, and only syncDeviceToken writes them, after
        // a successful response.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);

        String prevToken = sharedPreferences.getString("regId", null);

        if(!TextUtils.isEmpty(prevToken)) {
            if(!prevToken.equals(newToken)) {

                syncDeviceToken(newToken,installationId);
            }
            Log.e("Firebase", "Firebase reg id: " + prevToken);
        } else {
            Log.e("Firebase", "Firebase reg id: blank ");
                syncDeviceToken(newToken,installationId);
        }

        String previousInstallationId = sharedPreferences.getString("installation_id", null);
        if (!TextUtils.isEmpty(previousInstallationId) && !previousInstallationId.equals(installationId)) {
            syncDeviceToken(newToken,previousInstallationId);
        }


        Log.e("FirebaseReg", "Firebase reg id: " + newToken);

    }

    /**
     * With no stored user or no language key, an empty string is passed to LocaleHelper.setLocale.
     */
    private void applyLanguage(){
        JSONObject userDetail = PrefsStore.getUser(getApplicationContext());
        String userLanguage = "";
        if(userDetail != null ) {
            try {
                userLanguage = userDetail.getString("language");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LocaleHelper.setLocale(this,userLanguage);
    }

    private void syncDeviceToken(final String regId, final String installationID) {
        Log.i("syncData", "token generate not synced : " + regId);
        // Returns early when there is no stored user or the user lacks a data key; nothing is
        // saved, so the next onFirebaseToken call sees no regId and tries again.
        if(PrefsStore.getUser(this) == null || PrefsStore.getUser(this).has("data") == false){
            Log.i("syncData", "Dont onFailure : " + regId);
            return;
        }

        try {
            JSONObject content = new JSONObject();
            content.put("token", regId);
            content.put("installation_id", installationID);
            Log.d("oncalled", "onSuccess: " + content.toString());
            new ApiRequest(getApplicationContext(), "https://retail.shop.example/mystore/api/Retailerapi/updateDeviceToken","POST",content, new JsonCallback() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        Boolean success = response.getBoolean("success");
                        // Preferences are written only on a true success, so a rejected or failed
                        // request leaves the old values and the comparison in onFirebaseToken will
                        // resend.
                        if(success == true){
                            Log.i("syncData", "token saved : ");
                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("regId", regId);
                            editor.putString("installation_id", installationID);
                            editor.commit();
                        }
                    }

                    catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                }
            });


        }
        catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
        }


    }
    /**
     * handlePrinterState can be reached several times, from the initial scan, a permission result
     * or a detach, but only the first navigateToNextScreen call schedules navigation.
     */
    private boolean navigationScheduled = false;
    public void navigateToNextScreen(){
        if (navigationScheduled) {
            return;
        }
        navigationScheduled = true;
        // Handler() posts to the current thread's looper, and the 1000 ms delay keeps the splash
        // visible; the login state is read when the delay ends, not when it is scheduled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;
                JSONObject userDetail = PrefsStore.getUser(getApplicationContext());

                // A missing user or isLoggedIn key counts as logged out and leads to
                // ActivityLogin.
                Boolean isLoggedIn = false;
                if(userDetail != null ) {
                    try {
                        isLoggedIn = userDetail.getBoolean("isLoggedIn");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(isLoggedIn){
                    intent = new Intent(getApplicationContext(), ActivityContent.class);
                } else {
                    intent = new Intent(SplashScreen.this, ActivityLogin.class);
                }
                startActivity(intent);
                finish();
            }
        },1000);
    }

    /**
     * Static, so the value outlives this activity instance; a later SplashScreen in the same
     * process starts with whatever the previous one left.
     */
    private static boolean permissionGranted = false;


    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Permission result: only a granted permission tries to connect, and a denial
                // changes nothing here. A connect result of 0 counts as connected and any other
                // value as failed, and both outcomes go to handlePrinterState.
                if ("com.PRINTSDKSample".equals(action)) {
                    synchronized (this) {
                        usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            int ret = PrinterService.connect(getApplicationContext(), usbDevice);
                            if (ret != 0) {
                                permissionGranted = false;
                                handlePrinterState(permissionGranted);
                            } else {
                                permissionGranted = true;
                                handlePrinterState(permissionGranted);
                            }
                        }
                    }
                }


                // A device with several printer-class interfaces runs the close and the state
                // update once per interface.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {
                        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                            // interface class 7 is the USB printer class
                            if (usbDevice.getInterface(i).getInterfaceClass() == 7) {
                                PrinterService.close();
                                permissionGranted = false;
                                handlePrinterState(permissionGranted);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception marks the printer as not granted without calling
                // handlePrinterState, so no navigation starts from here.
                permissionGranted = false;
                Log.e("SDKSample", "Activity_Main --> mUsbReceiver " + e.getMessage());
            }
        }
    };

private String connectionType = "";
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private PendingIntent permissionIntent = null;

    /**
     * Requests permission for each attached device that has a printer-class interface, and the
     * answer arrives later in usbReceiver. handlePrinterState runs with the current flag, both per
     * match and again in the final if/else, so navigation is scheduled right away whether or not a
     * request is outstanding; on a fresh start the flag is false and the no-printer toast appears.
     */
    private void connectUsbPrinter() {
        connectionType = "USB";
        usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            usbDevice = deviceIterator.next();

            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                // interface class 7 is the USB printer class
                if (usbDevice.getInterface(i).getInterfaceClass() == 7) {
                    String info = "vendorID--" + usbDevice.getVendorId() + "ProductId--" + usbDevice.getProductId();
                    Log.d("PRINT_TAG", info);
                    handlePrinterState(permissionGranted);
                    // permissionIntent must already exist, which holds because onCreate creates it
                    // before calling this method.
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
        }

        if (!permissionGranted) {
            permissionGranted = false;
            handlePrinterState(permissionGranted);
        } else {
            handlePrinterState(permissionGranted);
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

        mFirebaseAnalytics.log("Start logging!");
        mFirebaseAnalytics.setUserId("id-99999");
        // Crashlytics receives a log line, a fixed user id and a Phone key on each creation of
        // this screen.
        mFirebaseAnalytics.setCustomKey("Phone", "new user");
        setContentView(R.layout.activitysplashscreen);
        View rootView = findViewById(android.R.id.content);

        applyLanguage();

        // pending intent used to ask the user for USB permission
        permissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                new Intent("com.PRINTSDKSample"), 0);

        // Register for USB permission result
        IntentFilter filter = new IntentFilter("com.PRINTSDKSample");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is registered on the application context, and the permission-result action
        // and the detach action share it.
        getApplicationContext().registerReceiver(usbReceiver, filter);

        // The Firebase lookup and the USB scan proceed independently; when navigation happens
        // depends only on the printer path.
        getFirebaseInstanceId();
        this.connectUsbPrinter();
    }
    public void onClickConnect(View v) {
        // ClickThrottle rejects rapid repeat taps, and only btnUSB triggers a rescan.
        if (!ClickThrottle.isClickAllowed()) {
            return;
        }
        try {
            int buttonId = v.getId();
            if (buttonId == R.id.btnUSB) {
                this.connectUsbPrinter();
            }

        } catch (Exception e) {
            String connectionTypeName = connectionType;
            Log.e("SDKSample", "Activity_Main --> onClickConnect " + connectionTypeName + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
    }



    /**
     * True saves a USB printer entry through PrefsStore.setPrinter and navigates only if that save
     * succeeds; otherwise the user gets an error toast and stays here unless an earlier call
     * already scheduled navigation. False schedules navigation and shows the no-printer toast.
     */
    public void handlePrinterState(boolean isConnected) {
        if (isConnected) {
            JSONObject printer = new JSONObject();
            try {
                printer.put("logicalName", "Retsol POS USB Printer");
                printer.put("address", "");
                printer.put("brand", "usb");
            } catch (Exception e){
                AppUtils.showStyledToast(this,"Failed to connect the printer");
                e.printStackTrace();
            }
            Boolean printerAdded = PrefsStore.setPrinter(this,printer);
            if (printerAdded) {
                AppUtils.showToast(this, " USB  Printer connected");
                navigateToNextScreen();
            }else{
                AppUtils.showStyledToast(this,"something went wrong");
            }
        } else {
            navigateToNextScreen();
            AppUtils.showStyledToast(this,"No printer device");

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The two local broadcast filters are registered only when pushReceiver is non-null; shown
        // notifications are cleared on every resume.
        if (pushReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("registrationComplete"));
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("pushNotification"));
        }
        NotificationUtils.clearNotifications(getApplicationContext());
    }
}

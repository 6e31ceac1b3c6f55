/*
 * Android service that creates an Authenticator when the service starts and returns that object's
 * binder to any client that binds; onCreate must run before onBind, because the field is only set
 * there.
 */
package com.fenbetia.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import ya.Authenticator;

public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        Log.i("AuthService", "Service created");
        authenticator = new Authenticator(this);
    }

    @Override
    public void onDestroy() {
        Log.i("AuthService", "Service destroyed");
    }
}

/*
 * Bound service that hands the sync framework the binder of one shared SyncAdapter, built in
 * onCreate, so onBind relies on onCreate having run.
 */
package com.fenbetia.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    /**
     * Static and built under lock, so every instance of this service shares one adapter and
     * concurrent onCreate calls cannot create two.
     */
    private static SyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Hosts a single sync adapter for the whole process and hands its binder to whoever binds.
 * onCreate creates the adapter at most once under a static lock, and onBind reads it without the
 * lock, relying on onCreate having run first.
 */
package nl.milenex.cordova.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {
    private static final Object syncAdapterLock = new Object();
    private static SyncAdapter syncAdapter = null;

    /*
     * Service created
     */
    @Override public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override public boolean onUnbind(Intent intent) {
        Log.d("Volleyball", "=onUnbind=========================");
        return super.onUnbind(intent);
    }
}

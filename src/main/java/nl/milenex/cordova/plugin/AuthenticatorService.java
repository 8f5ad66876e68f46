/*
 * Bound service that creates one Authenticator when the service is created and returns that same
 * authenticator's binder on every bind.
 */
package nl.milenex.cordova.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AuthenticatorService extends Service {

    private Authenticator _authenticator;

    @Override
    public void onCreate() {
        Log.d("Volleyball", "AuthenticatorService");
        this._authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this._authenticator.getIBinder();
    }
}

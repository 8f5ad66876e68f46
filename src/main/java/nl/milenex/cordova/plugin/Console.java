/*
 * Static logging helpers under one fixed tag. log writes at verbose level, optionally prefixed
 * with a location, and message writes three debug lines framed by header and footer.
 */
package nl.milenex.cordova.plugin;

import android.util.Log;

public class Console {

    public static void log(String message) {
        Log.v("Volleybal.nl", message);
    }

    public static void log(String message, String location) {
        Log.v("Volleybal.nl", location + ": " + message);
    }

    public static void message(String header, String message, String footer) {
        Log.d("Volleybal.nl", "=============[" + header + "]=============");
        Log.d("Volleybal.nl", "" + message);
        Log.d("Volleybal.nl", "=============" + footer + "=============");
    }
}

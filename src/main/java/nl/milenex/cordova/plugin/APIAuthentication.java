/*
 * Builds the identifying header set sent with API requests: app and API version strings, platform,
 * device maker and model, installed app version, a response format chosen by the caller, and a
 * per-device identifier. getHeaders gathers these into a map through a fresh instance.
 * setHeadersForRequest copies that map onto a URLConnection, so it has to run before the
 * connection is opened.
 */
package nl.milenex.cordova.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.UUID;

public class APIAuthentication {

    /**
     * Name of the private SharedPreferences file in which getUAID looks for a stored UAID.
     */
    protected static String _PREFERENCES = "nl.volleyball.competition.app.utilities.APIAuthentication";

    public String getDevice() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /**
     * Returns the installed package's versionName; any failure, including an unknown package,
     * yields the fallback string.
     */
    public String getSystem(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (final Throwable throwable) {
            return "not-set";
        }
    }

    /**
     * Sources are tried in this order: a stored UAID if the key holds any non-null value, then
     * ANDROID_ID when it is non-null and at least 3 characters long, else a random UUID generated
     * on this call. For example, an ANDROID_ID of "ab" is rejected and a UUID is returned.
     */
    public String getUAID(Context context) {
        final SharedPreferences preferences = context
            .getSharedPreferences(_PREFERENCES, Context.MODE_PRIVATE);
        // Check if the UAID is available; if so, return the UAID
        if (preferences.getString("UAID", null) != null) {
            return preferences.getString("UAID", "not-set");

            // Otherwise grab the system ANDROID ID, falling back to a random UUID
        } else {
            String android_id = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );

            if ((android_id instanceof String) && android_id.length() >= 3) {
                return android_id;
            } else {
                android_id = UUID.randomUUID().toString();
            }

            if ((android_id instanceof String) && android_id.length() >= 3) {
                return android_id;
            } else {
                return "not-set";
            }
        }

    }

    public String getVersion() {
        return "2.0";
    }

    public String getPlatform() {
        return "Android OS";
    }

    public String getAPI() {
        return "2.0";
    }

    public String getAPP() {
        return "Mijn Volleybal for Android";
    }

    public static HashMap<String, String> getHeaders(
        Context context, String format
    ) {
        final APIAuthentication instance = new APIAuthentication();
        final HashMap<String, String> headers = new HashMap<String, String>();

        headers.put("version", instance.getVersion());
        headers.put("api", instance.getAPI());
        headers.put("app", instance.getAPP());
        headers.put("platform", instance.getPlatform());
        headers.put("device", instance.getDevice());
        headers.put("system", instance.getSystem(context));
        headers.put("format", format);
        headers.put("uaid", instance.getUAID(context));

        return headers;
    }

    public static void setHeadersForRequest(
        Context context, final URLConnection request, String format
    ) {
        final HashMap<String, String> headers = APIAuthentication.getHeaders(context, format);

        // HashMap iteration order is unspecified, so headers are set in no fixed order; the keys
        // are distinct, so none overwrites another.
        for (final String key : headers.keySet()) {
            request.setRequestProperty(key, headers.get(key));
        }
    }
}

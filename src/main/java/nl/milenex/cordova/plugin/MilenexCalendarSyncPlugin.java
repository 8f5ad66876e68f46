/*
 * Handles calls from the web layer: showing a toast, and subscribing a team calendar once Android
 * calendar permissions are in place. execute saves the arguments and callback in fields so that
 * onRequestPermissionResult can resume the subscription after the user answers a permission
 * prompt. Read and write permission are requested one at a time, so subscribing can take up to two
 * prompts before SyncHelper is asked to subscribe.
 */
package nl.milenex.cordova.plugin;

import android.Manifest;
import android.accounts.Account;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that shows toasts and subscribes to team calendars.
 */
public class MilenexCalendarSyncPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "CalendarSyncPlugin";
    private static final String DURATION_LONG = "long";
    /**
     * Request code that ties a permission answer back to the team subscription;
     * onRequestPermissionResult resumes the flow only for this code.
     */
    private static final int PERMISSION_REQCODE_SUBSCRIBE_TO_CALENDAR_TEAM = 1000;
    private static final int PERMISSION_REQCODE_SUBSCRIBE_TO_CALENDAR_POULE = 1001;

    /**
     * Sync account created lazily on the first team subscription that has both permissions, then
     * reused by later ones on this plugin instance.
     */
    private Account _account;

    private CallbackContext callback;
    private JSONArray requestArgs;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) {
        // Each call overwrites the saved arguments and callback, so a permission answer resumes
        // with the data of the most recent call.
        this.requestArgs = args;
        this.callback = callback;

        switch (action) {
            case "show":
                showToast(args);
                return true;
            case "subscribe_team":
                subscribeToCalendarTeam(args);
                return true;
            case "subscribe_poule":
                return true;
            default:
                // Unknown actions report an error, and returning false tells Cordova the action
                // was not handled.
                this.callback.error("\"" + action + "\" is not a recognized action.");
                return false;
        }
    }

    // Permission handling

    private void hasReadPermission() {
        this.callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, calendarPermissionGranted(Manifest.permission.READ_CALENDAR)));
    }

    private void hasWritePermission() {
        this.callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, calendarPermissionGranted(Manifest.permission.WRITE_CALENDAR)));
    }

    private void hasReadWritePermission() {
        this.callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, calendarPermissionGranted(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)));
    }

    private void requestReadPermission(int requestCode) {
        requestPermission(requestCode, Manifest.permission.READ_CALENDAR);
    }

    private void requestWritePermission(int requestCode) {
        requestPermission(requestCode, Manifest.permission.WRITE_CALENDAR);
    }

    private void requestReadWritePermission(int requestCode) {
        requestPermission(requestCode, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    // utility method
    private boolean calendarPermissionGranted(String... permissionTypes) {

        // Below Android 6.0, permissions are granted at install time, so no runtime check is made.
        // With no permission types the loop does not run and the result is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permissionType : permissionTypes) {
            if (!PermissionHelper.hasPermission(this, permissionType)) {
                return false;
            }
        }
        return true;
    }

    // utility method
    private void requestPermission(int requestCode, String... permissionTypes) {
        // Asks for all listed permissions if any of them is missing; the answer arrives later in
        // onRequestPermissionResult.
        if (!calendarPermissionGranted(permissionTypes)) {
            PermissionHelper.requestPermissions(this, requestCode, permissionTypes);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied entry fails the whole request and reports an error through the saved
        // callback; the subscription is not retried.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                Log.d(LOG_TAG, "Permission Denied!");
                this.callback.error("Please allow access to the Calendar and try again.");
                return;
            }
        }

        switch (requestCode) {
            case PERMISSION_REQCODE_SUBSCRIBE_TO_CALENDAR_TEAM:
                subscribeToCalendarTeam(this.requestArgs);
                return;
        }
    }

    private void subscribeToCalendarTeam(JSONArray args) {
        // Read is checked before write. After the read prompt is granted, the resumed call passes
        // this check and may then prompt for write.
        if (!calendarPermissionGranted(Manifest.permission.READ_CALENDAR)) {
            requestReadPermission(PERMISSION_REQCODE_SUBSCRIBE_TO_CALENDAR_TEAM);
            return;
        }

        if (!calendarPermissionGranted(Manifest.permission.WRITE_CALENDAR)) {
            requestWritePermission(PERMISSION_REQCODE_SUBSCRIBE_TO_CALENDAR_TEAM);
            return;
        }

        try {

            if (this._account == null) {
                this._account = SyncHelper.initializeCalendarSyncAccount(cordova.getContext());
            }

            // The first argument object must supply "id" and "name"; a missing key throws
            // JSONException, which is reported below as an error result.
            long result = SyncHelper.subscribeToCalendar(
                    cordova.getContext(),
                    args.getJSONObject(0).getString("id"),
                    "team",
                    args.getJSONObject(0).getString("name")
            );

            // Alert user of successful subscription task; if the value is less than 1, then
            // the operation was unsuccessful.
            if (result < 1) {
                Toast.makeText(cordova.getActivity(), "Kalender niet gevonden.", Toast.LENGTH_LONG).show();
                this.callback.error("Calendar not found!");
                return;
            }
            Toast.makeText(cordova.getActivity(), "Programma succesvol toegevoegd!", Toast.LENGTH_LONG).show();
            this.callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));

        } catch (JSONException e) {
            System.err.println("Exception: " + e.getMessage());
            this.callback.error(e.getMessage());
        }
    }

    private void showToast(JSONArray args) {
        try {
            JSONObject options = args.getJSONObject(0);
            String message = options.getString("message");
            String duration = options.getString("duration");
            // Only the exact value "long" selects the long duration; any other string, such as
            // "short", gives the short one. A missing "duration" key throws instead.
            Toast toast = Toast.makeText(cordova.getActivity(), message, DURATION_LONG.equals(duration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
            this.callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            System.err.println("Exception: " + e.getMessage());
            this.callback.error(e.getMessage());
        }
    }

}

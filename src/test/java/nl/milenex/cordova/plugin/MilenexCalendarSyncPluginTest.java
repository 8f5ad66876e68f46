/*
 * Drives MilenexCalendarSyncPlugin under Robolectric, over a real activity and CalendarProvider
 * registered under the calendar authority. Each result the plugin sends lands in the results list
 * through the overridden callback, so tests read the last one or count them. Permission prompts
 * are answered by answerPermissionRequest, which feeds Android's answer back through
 * CordovaInterfaceImpl to the plugin. subscribe_team asks for READ_CALENDAR and then
 * WRITE_CALENDAR before it acts. The tests cover toasts, team subscription with its account,
 * periodic sync, calendar and preference, and the error paths.
 */
package nl.milenex.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import calendarprovider.CalendarProvider;

/**
 * The plugin as a Cordova app calls it: initialised with Cordova's CordovaInterfaceImpl over an
 * activity, called through execute(action, rawArgs, callbackContext) as PluginManager does.
 */
@RunWith(RobolectricTestRunner.class)
public class MilenexCalendarSyncPluginTest {
    /**
     * The raw argument string execute receives: a JSON array whose single object holds the team id
     * and the name that becomes the calendar's display name.
     */
    private static final String TEAM_1 = "[{\"id\":\"T1\",\"name\":\"Heren 1\"}]";

    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private MilenexCalendarSyncPlugin plugin;
    /**
     * Every result in the order sent; an unchanged size shows that a call sent nothing.
     */
    private final List<PluginResult> results = new ArrayList<>();
    // The WebView's part: what would be delivered to JavaScript is kept here.
    private final CallbackContext callback = new CallbackContext("callback-1", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            // CallbackContext's success and error also end here because they call
            // sendPluginResult, so the null web view passed above is never reached.
            results.add(result);
        }
    };

    @Before
    public void setUp() {
        // Registered before anything queries calendars, so both the plugin's and the tests'
        // queries on CalendarContract.AUTHORITY reach this in-memory provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // CordovaInterfaceImpl records which plugin asked for permissions and routes
        // onRequestPermissionResult back to it by request code.
        cordova = new CordovaInterfaceImpl(activity);
        plugin = new MilenexCalendarSyncPlugin();
        // The null web view is never used, since all results go to the test callback.
        plugin.privateInitialize("MilenexCalendarSync", cordova, null, new CordovaPreferences());
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was sent, so a test expecting a result fails
     * at once.
     */
    private PluginResult lastResult() {
        return results.get(results.size() - 1);
    }

    /** Android's answer to the plugin's latest permission request. */
    private void answerPermissionRequest(String expectedPermission, boolean grant) throws Exception {
        // Only the newest request is answered, and its first permission must be the expected one,
        // which pins the order READ before WRITE.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(expectedPermission, request.requestedPermissions[0]);
        if (grant) {
            // Granting on the application too means later calls find the permission held and are
            // not prompted again, as the repeated subscribe_team calls below rely on.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // One grant result per requested permission; a denial skips the grant above and sends only
        // this answer.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[]{ grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    /**
     * Subscribes TEAM_1 on the way, since subscribe_team is what raises the two prompts.
     */
    private void grantCalendar() throws Exception {
        plugin.execute("subscribe_team", TEAM_1, callback);
        answerPermissionRequest(Manifest.permission.READ_CALENDAR, true);
        answerPermissionRequest(Manifest.permission.WRITE_CALENDAR, true);
    }

    /**
     * Ids of all calendars, whatever their account; used to count calendars and to show that none
     * was made.
     */
    private List<Long> calendarIds(Context context) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{ CalendarContract.Calendars._ID }, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    @Test
    public void showDisplaysToastAndSendsOk() throws Exception {
        assertTrue(plugin.execute("show", "[{\"message\":\"Hallo\",\"duration\":\"long\"}]", callback));
        assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // PluginResult.getStatus returns the Status as an int, hence the ordinal comparisons.
        assertEquals(PluginResult.Status.OK.ordinal(), lastResult().getStatus());

        // "short" maps to LENGTH_SHORT as "long" mapped to LENGTH_LONG above.
        plugin.execute("show", "[{\"message\":\"Kort\",\"duration\":\"short\"}]", callback);
        assertEquals("Kort", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // With no message key the call ends in an ERROR result.
        plugin.execute("show", "[{\"duration\":\"long\"}]", callback);
        assertEquals(PluginResult.Status.ERROR.ordinal(), lastResult().getStatus());
    }

    @Test
    public void subscribeTeamAsksPermissionsThenSubscribes() throws Exception {
        Context context = activity.getApplicationContext();
        // execute accepts the action at once, yet the result list stays empty until both
        // permissions are answered.
        assertTrue(plugin.execute("subscribe_team", TEAM_1, callback));
        assertTrue(results.isEmpty());
        answerPermissionRequest(Manifest.permission.READ_CALENDAR, true);
        assertTrue(results.isEmpty());
        answerPermissionRequest(Manifest.permission.WRITE_CALENDAR, true);

        assertEquals(PluginResult.Status.OK.ordinal(), lastResult().getStatus());
        assertEquals("Programma succesvol toegevoegd!", ShadowToast.getTextOfLatestToast());

        // The account type is the package name followed by SyncHelper.ACCOUNT_TYPE, and
        // subscribing leaves exactly one such account.
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getPackageName() + SyncHelper.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals(SyncHelper.ACCOUNT_NAME, accounts[0].name);
        // Syncable 1 with automatic sync on the calendar authority lets Android run the sync
        // adapter for this account.
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], CalendarContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], CalendarContract.AUTHORITY));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(accounts[0], CalendarContract.AUTHORITY);
        assertEquals(1, syncs.size());
        // The period is in seconds: 6 * 60 * 60 = 21600, six hours.
        assertEquals(6 * 60 * 60, syncs.get(0).period);

        long calendarId;
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{ CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
                CalendarContract.Calendars.ACCOUNT_TYPE + " = ?", new String[]{ accounts[0].type }, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            calendarId = cursor.getLong(0);
            assertEquals("Heren 1", cursor.getString(1));
        }
        // The preferences named package plus PREFERENCE_URI map "calendar.id." plus the calendar's
        // row id to the team id, linking each calendar back to its team.
        assertEquals("T1", context.getSharedPreferences(context.getPackageName() + SyncHelper.PREFERENCE_URI, Context.MODE_PRIVATE)
                .getString("calendar.id." + calendarId, null));

        // A second team gets a calendar of its own; the same team again reuses its calendar.
        plugin.execute("subscribe_team", "[{\"id\":\"T2\",\"name\":\"Dames 2\"}]", callback);
        plugin.execute("subscribe_team", TEAM_1, callback);
        assertEquals(PluginResult.Status.OK.ordinal(), lastResult().getStatus());
        List<Long> ids = calendarIds(context);
        assertEquals(2, ids.size());
        assertNotEquals(ids.get(0), ids.get(1));
    }

    @Test
    public void errorsReachTheCallback() throws Exception {
        plugin.execute("subscribe_team", TEAM_1, callback);
        answerPermissionRequest(Manifest.permission.READ_CALENDAR, false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), lastResult().getStatus());
        assertEquals("Please allow access to the Calendar and try again.", lastResult().getStrMessage());
        assertTrue(calendarIds(activity).isEmpty());

        grantCalendar();
        // A team object without an id is rejected even though both permissions are now held.
        plugin.execute("subscribe_team", "[{\"name\":\"Heren 1\"}]", callback);
        assertEquals(PluginResult.Status.ERROR.ordinal(), lastResult().getStatus());

        int count = results.size();
        // subscribe_poule is accepted with true but sends nothing, so the count is unchanged.
        assertTrue(plugin.execute("subscribe_poule", "[{\"id\":\"P1\"}]", callback));
        assertEquals(count, results.size());

        // An unknown action returns false and still sends an ERROR result.
        assertFalse(plugin.execute("unsubscribe", "[]", callback));
        assertEquals(PluginResult.Status.ERROR.ordinal(), lastResult().getStatus());
    }
}

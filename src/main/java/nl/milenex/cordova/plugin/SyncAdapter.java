/*
 * Calendar sync for one account. onPerformSync first removes an obsolete sync account, then walks
 * every calendar owned by the account that has event syncing enabled. Each calendar's row id is
 * looked up in preferences. A stored value starting with "http" marks a calendar to delete. Any
 * other value is taken as a team reference whose iCalendar export is downloaded, parsed with
 * ical4j and written into that calendar through SyncHelper. Failures are caught per calendar, so
 * one bad team does not stop the rest.
 */
package nl.milenex.cordova.plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.util.MapTimeZoneCache;

import nl.milenex.cordova.plugin.models.Event;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Base address of the server that serves the team exports.
     */
    public static String EXPORT_URL = "https://api.milenex.nl";

    protected final Context _context;
    protected final AccountManager _manager;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        this._manager = AccountManager.get(context);
        this._context = context;
    }

    /**
     * Returns a list of all owned calendars. The results are
     * filtered so that only the given Account is managed.
     *
     * @param provider the argument to this method
     * @param account  the account whose calendars are to be returned.
     * @return The {@link Cursor} to iterate over the result.
     * @throws RemoteException
     */
    private Cursor _getAllOwnedCalendars(ContentProviderClient provider, Account account)
            throws RemoteException {
        // The projection includes SYNC_EVENTS and _ID, which onPerformSync reads by column name;
        // if either is dropped, getColumnIndex returns -1 and the read fails.
        String[] cal_projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.SYNC_EVENTS,
                CalendarContract.Calendars.CALENDAR_COLOR
        };
        String[] selectionArgs = new String[]{
                account.name, account.type
        };

        // Matches calendars on both account name and account type, bound through selection
        // arguments; no sort order is requested.
        String selection = CalendarContract.Calendars.ACCOUNT_NAME + " =? AND "
                + CalendarContract.Calendars.ACCOUNT_TYPE + " =? ";
        return provider.query(CalendarContract.Calendars.CONTENT_URI, cal_projection, selection,
                selectionArgs, null);
    }

    /**
     * Headers must be set before getResponseCode, which opens the connection. Its return value is
     * ignored; for an error status, getInputStream throws and the whole call fails.
     */
    private StringBuilder getDataFromUrl(String urlString) throws Throwable {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        APIAuthentication.setHeadersForRequest(this._context, connection, "json");
        connection.getResponseCode();

        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine strips line endings, so each line is rejoined with CRLF, the iCalendar line
        // terminator.
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\r\n");
        }
        reader.close();
        connection.disconnect();
        return sb;
    }

    private ComponentList getMatchesForTeam(String bondRef) throws Throwable {
        // A stored reference ABC123 becomes EXPORT_URL followed by
        // /export/team/ABC123/wedstrijden.ics.
        StringBuilder calendarData = getDataFromUrl(EXPORT_URL + "/export/team/" + bondRef + "/wedstrijden.ics");
        StringReader stringReader = new StringReader(calendarData.toString());

        // The time-zone cache property and the thread's context class loader are set before the
        // CalendarBuilder is created. Both are process or thread state and stay in effect after
        // this method returns.
        System.setProperty("net.fortuna.ical4j.timezone.cache.impl", MapTimeZoneCache.class.getName());
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        CalendarBuilder b = new CalendarBuilder();
        net.fortuna.ical4j.model.Calendar calendar = b.build(stringReader);
        // Returns every component of the parsed calendar, not only events; the caller filters for
        // VEvent.
        return calendar.getComponents();
    }


    @SuppressLint("NewApi")
    @Override
    public void onPerformSync(
            Account account, Bundle extras, String provider, ContentProviderClient client, SyncResult result
    ) {
        Console.log("=============[Starting Volleybal.nl Calendar sync]=============");

        // Try to remove the old (obsolete) calendar sync account
        try {
            // Runs before the calendar walk; a failure here is only logged, so the sync still
            // proceeds.
            SyncHelper.removeOldCalendarSyncAccount(_context);
        } catch (Exception error) {
            Console.log("Removing old calendar failed: " + error.getMessage(), "Calendar");
        }

        // Get all the owned calendars by the user
        try (final Cursor cursor = _getAllOwnedCalendars(client, account)) {
            Console.log(cursor.getCount() + " calendars found.", "Calendar");

            // try-with-resources closes the cursor even when a calendar throws, and an empty
            // result makes moveToFirst false, which skips the loop.
            if (cursor.moveToFirst()) {

                do {
                    try
                    {
                        // Calendars with syncing disabled are skipped entirely, including the
                        // old-calendar cleanup.
                        if (cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars.SYNC_EVENTS)) == 1) {

                            // Try to get the URI of the Calendar from the Android Preferences.
                            // This will be an URI in case of the old Calendar association.
                            SharedPreferences prefs = _context.getSharedPreferences(_context.getPackageName() + SyncHelper.PREFERENCE_URI, Context.MODE_PRIVATE);
                            // The key is "calendar.id." plus the calendar row id, for example
                            // calendar.id.7. With no stored value, both branches below are
                            // skipped.
                            String calendarURI = prefs.getString("calendar.id." + cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID)),null);

                            // Check that calendarURI actually exists and check if
                            // the string starts with "http" (means it's the old calendar)
                            if (calendarURI != null && calendarURI.startsWith("http")) {
                                // Log the old calendar removal
                                Console.log("Removing old calendar: " + calendarURI, "Calendar");

                                // Remove calendar if old API URI detected
                                String calendarId = String.valueOf(cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID)));
                                // Deletes the calendar, then drops its preference entry, so later
                                // syncs no longer take this branch for that id.
                                int resp = SyncHelper._deleteCalendar(calendarId, account, _context.getContentResolver());

                                // Remove calendar.id from the preferences to disable old calendar check
                                prefs.edit().remove("calendar.id." + cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID))).apply();

                                // Log the result of the calendar removal
                                Console.log("Result: " + resp, "Calendar");
                            } else if (calendarURI != null) {
                                long calendarRowId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                                Console.log("Fetching matches of team: " + calendarURI, "Calendar");

                                try {
                                    ComponentList matches = getMatchesForTeam(calendarURI);
                                    ArrayList<Event> event_matches = new ArrayList<Event>();

                                    for(Object match : matches) {
                                        if (match instanceof VEvent) {
                                            event_matches.add(Event.fromVEvent((VEvent) match));
                                        }
                                    }

                                    // With no events in the export, SyncHelper is not called and
                                    // the calendar is left as it is; insert and update counts go
                                    // into result.stats.
                                    if (event_matches.size() > 0) {
                                        SyncHelper.insertOrUpdateEventsToCalendar(
                                                calendarRowId, event_matches, account, _context.getContentResolver(), result.stats
                                        );
                                    }
                                } catch (Throwable error) {
                                    // Catches download and parse errors for this team only; the
                                    // sync stats are not updated here.
                                    error.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (Throwable error) {
                        error.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            // Failures that reach this level, such as a failed calendar query, are counted in
            // result.stats as parse exceptions.
            e.printStackTrace();
            ++result.stats.numParseExceptions;
        } catch (Throwable error) {
            result.stats.numParseExceptions++;
            error.printStackTrace();
        }

        Console.log("=============[Finished Volleybal.nl Calendar sync]=============");
    }
}

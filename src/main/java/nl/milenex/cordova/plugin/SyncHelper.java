/*
 * Sets up the app's own calendar sync account and keeps one calendar per code in the Android
 * calendar provider in step with a list of events. initializeCalendarSyncAccount creates the
 * account and schedules syncing. subscribeToCalendar then finds or creates the calendar for a code
 * under that account and records the code in shared preferences, keyed by calendar id.
 * insertOrUpdateEventsToCalendar reconciles that calendar's events by _SYNC_ID. Every write
 * carries the caller-is-sync-adapter flag plus the account name and type in its URI, and the
 * calendar lookup filters on that same name and type, so the constants below must stay the same
 * everywhere.
 */
package nl.milenex.cordova.plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nl.milenex.cordova.plugin.models.Event;

public class SyncHelper {
    /**
     * Used as the account name, as the calendar owner and as a filter in the calendar lookup, so
     * calendars created under an earlier value are no longer found and a new one is created
     * instead.
     */
    public static String ACCOUNT_NAME = "Clubsport.example - Mijn Kalender";
    /**
     * Only used to rebuild the account that removeOldCalendarSyncAccount removes.
     */
    public static String ACCOUNT_NAME_OLD = "Clubsport.example - Mijn Competitie";

    /**
     * A suffix: the full account type is the package name plus this, e.g.
     * com.app.example.sync.webcal.v2 for package com.app.example.
     */
    public static String ACCOUNT_TYPE = ".sync.webcal.v2";
    public static String ACCOUNT_TYPE_OLD = ".sync.webcal";
    /**
     * Also a suffix, appended to the package name to name the shared preferences file that maps
     * calendar ids to codes.
     */
    public static String PREFERENCE_URI = ".sync.webcal.v2";

    /**
     * Returns the account whether or not it was newly added; when addAccountExplicitly returns
     * false, for instance because the account already exists, the sync settings below are left
     * untouched.
     */
    public static Account initializeCalendarSyncAccount(Context context) {
        Account account = new Account(SyncHelper.ACCOUNT_NAME, context.getPackageName() + SyncHelper.ACCOUNT_TYPE);
        AccountManager manager = AccountManager.get(context);
        boolean success = manager.addAccountExplicitly(account, "", null);
        if (success) {
            // Marks the account syncable for the calendar authority so the sync framework will run
            // syncs for it.
            ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);

            // Sync every six hours
            ContentResolver.addPeriodicSync(
                    account,
                    CalendarContract.AUTHORITY,
                    new Bundle(),
                    21600L
            );
        }

        return account;
    }

    public static boolean removeOldCalendarSyncAccount(Context context) {
        // removeAccountExplicitly exists only from API 22, so older devices keep the old account
        // and get false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }

        Account account = new Account(SyncHelper.ACCOUNT_NAME_OLD, context.getPackageName() + SyncHelper.ACCOUNT_TYPE_OLD);
        AccountManager manager = AccountManager.get(context);
        return manager.removeAccountExplicitly(account);
    }

    /**
     * Returns the calendar id for code, creating the calendar on first use; it stays 0 only if no
     * calendar matched and the insert gave no positive id. The name is the Uri-encoded code plus a
     * fixed suffix, e.g. "ab c" becomes "ab%20c" before the suffix.
     */
    public static long subscribeToCalendar(Context context, String code, String title, String description) {
        long calendarId = 0;
        String calendarName = Uri.encode(code) + ".webcal.sync.v2@api.clubsport.example";

        // Find the calendar by name.
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT
        };

        // Matching on account name and type as well as on name keeps calendars with the same name
        // under other accounts out of the result.
        String selection = CalendarContract.Calendars.NAME + " =? AND "
                + CalendarContract.Calendars.ACCOUNT_NAME + " =? AND "
                + CalendarContract.Calendars.ACCOUNT_TYPE + " =?";

        String[] selectionArgs = new String[]{
                calendarName,
                SyncHelper.ACCOUNT_NAME,
                context.getPackageName() + SyncHelper.ACCOUNT_TYPE
        };

        Console.log("test " + CalendarContract.Calendars.CONTENT_URI);

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, null);
        
        try {
            // Use the existing calendar; otherwise, add a new calendar
            if(cursor.moveToFirst()){
                // When several rows match, the first one returned is used.
                calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            } else {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Calendars.ACCOUNT_NAME,  SyncHelper.ACCOUNT_NAME);
                values.put(CalendarContract.Calendars.ACCOUNT_TYPE, context.getPackageName() + SyncHelper.ACCOUNT_TYPE);
                values.put(CalendarContract.Calendars.NAME, calendarName);
                values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, description);
                values.put(CalendarContract.Calendars.CALENDAR_COLOR, _calendarColor(false));
                values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_CONTRIBUTOR);
                values.put(CalendarContract.Calendars.OWNER_ACCOUNT, SyncHelper.ACCOUNT_NAME);
                values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                values.put(Calendars.VISIBLE, 1);

                // Calendars can only be inserted by a sync adapter, so the URI carries the flag
                // and the account that will own the row.
                Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
                builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
                builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,  SyncHelper.ACCOUNT_NAME);
                builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, context.getPackageName() + SyncHelper.ACCOUNT_TYPE);

                Uri created = contentResolver.insert(builder.build(), values);
                // The provider returns the new row's URI, and its last path segment is the numeric
                // id.
                calendarId = Long.parseLong(created.getLastPathSegment());

                if(calendarId > 0) {
                    Log.d("Volleyball", "=============[Added new calendar]=============");
                    Log.d("Volleyball", "id: " + calendarId);
                    Log.d("Volleyball", "name: " + calendarName);
                    Log.d("Volleyball", "owner: " + values.getAsString(CalendarContract.Calendars.OWNER_ACCOUNT));
                    Log.d("Volleyball", "==========================");
                }
            }

        } finally {
            cursor.close();
        }

        // Stores the code under "calendar.id." plus the id, e.g. "calendar.id.7" for id 7, so the
        // code can later be found from a calendar id. Subscribing again to an existing calendar
        // rewrites the same key, and commit writes synchronously before returning.
        if(calendarId > 0) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + SyncHelper.PREFERENCE_URI, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("calendar.id." + calendarId, code);
            editor.commit();
        }

        return calendarId;
    }

    /**
     * Brings the calendar in line with events: stored events whose _SYNC_ID appears in the list
     * are updated, new ones are inserted, and stored ones absent from the list are deleted, except
     * those without a _SYNC_ID, such as events the user added. Counts are added to syncStats when
     * it is not null.
     */
    public static void insertOrUpdateEventsToCalendar(long calendarId, ArrayList<Event> events, Account account, ContentResolver contentResolver, SyncStats syncStats) {
        // Maps each stored event's _SYNC_ID to its row. Rows without a _SYNC_ID all share the null
        // key, and a _SYNC_ID stored twice keeps only its last row. Whatever is left in this map
        // after the loop below has no matching incoming event.
        HashMap<String, ContentValues> eventList = new HashMap<>();

        // Only the id and _SYNC_ID columns decide anything in this method; the other values are
        // copied into the entries but not read here.
        Cursor cursor = _getAllEventsByCalendarId(calendarId, contentResolver);
        try {
            if(cursor.moveToFirst()) {
                do {
                    ContentValues entry = new ContentValues();
                    entry.put("id", cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID)));
                    entry.put("identifier", cursor.getString(cursor.getColumnIndex(CalendarContract.Events._SYNC_ID)));
                    entry.put("title", cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)));
                    entry.put("dirty", cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.DIRTY)));
                    entry.put("deleted", cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.DELETED)));

                    eventList.put(entry.getAsString("identifier"), entry);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        int update_counter = 0;
        int insert_counter = 0;
        int delete_counter = 0;
        int error_counter = 0;
        // Inserts and updates go into one batch that is applied after the loop, so none of them
        // reach the provider until all events have been processed.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for(Event event : events) {
            ContentValues values;
            String[] selectionArgs;
            ContentProviderOperation.Builder builder;

            // Both branches remove the identifier from the map, which leaves only stored events
            // that are absent from the incoming list.
            if (eventList.containsKey(event.identifier)) {
                try {
                    values = new ContentValues();

                    values.put(Events.CALENDAR_ID, calendarId);
                    values.put(Events.TITLE, event.title);
                    values.put(Events.DESCRIPTION, event.description);
                    values.put(Events.EVENT_LOCATION, event.location);
                    // DTSTART and DTEND take milliseconds since the epoch. A null start or end
                    // throws here, and the event is then counted as an error instead of being
                    // queued.
                    values.put(Events.DTSTART, event.start.getTime());
                    values.put(Events.DTEND, event.end.getTime());
                    values.put(Events.EVENT_TIMEZONE, "Europe/Amsterdam");
                    values.put(Events._SYNC_ID, event.identifier);

                    // Limited to this calendar, as the delete below is: another calendar may
                    // hold the same match under the same _SYNC_ID.
                    selectionArgs = new String[]{ event.identifier, String.valueOf(calendarId) };
                    // Running the update through the sync adapter URI is what lets it write
                    // _SYNC_ID.
                    builder = ContentProviderOperation.newUpdate(_addSyncAdapterUri(Events.CONTENT_URI, account))
                            .withSelection(Events._SYNC_ID + " =? AND " + Events.CALENDAR_ID + " =? ", selectionArgs)
                            .withValues(values);

                    batch.add(builder.build());
                    // The counters count operations queued, not rows the provider changed, so they
                    // reach syncStats even if applyBatch fails below.
                    update_counter++;

                    eventList.remove(event.identifier);
                    Console.log("Event [updated] Identifier: " + event.identifier, "Calendar");
                } catch(Throwable e) {
                    error_counter++;
                }
            } else {
                try {

                    values = new ContentValues();

                    values.put(Events.CALENDAR_ID, calendarId);
                    values.put(Events.TITLE, event.title);
                    values.put(Events.DESCRIPTION, event.description);
                    values.put(Events.EVENT_LOCATION, event.location);
                    values.put(Events.DTSTART, event.start.getTime());
                    values.put(Events.DTEND, event.end.getTime());
                    values.put(Events.EVENT_TIMEZONE, "Europe/Amsterdam");
                    values.put(Events._SYNC_ID, event.identifier);

                    // Holds the same values as the update; the calendar id in the values ties the
                    // new row to this calendar.
                    builder = ContentProviderOperation.newInsert(_addSyncAdapterUri(Events.CONTENT_URI, account))
                            .withValues(values);

                    batch.add(builder.build());

                    eventList.remove(event.identifier);
                    insert_counter++;
                    Console.log("Event [inserted] Identifier: " + event.identifier, "Calendar");
                } catch(Exception e) {
                    error_counter++;
                }
            }
        }

        // A failure of this batch is only printed, and the delete pass below still runs.
        try {
            contentResolver.applyBatch(CalendarContract.AUTHORITY, batch);
        } catch(Exception e) {
            e.printStackTrace();
        }

        /*
         * Remove all that are no longer set
         */
        try {
            final ArrayList<ContentProviderOperation> delete_batch = new ArrayList<>();
            Iterator it = eventList.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                if (pair.getKey() == null) {
                    continue;
                }

                String selection = Events._SYNC_ID + " =? AND " + Events.CALENDAR_ID + " =? ";

                String[] deleteSelectionArgs = new String[]{ (String)pair.getKey(), String.valueOf(calendarId) };
                // Deleting through the sync adapter URI removes the row outright instead of only
                // flagging it as deleted for a later sync.
                ContentProviderOperation.Builder delete_builder = ContentProviderOperation.newDelete(_addSyncAdapterUri(Events.CONTENT_URI, account))
                        .withSelection(selection, deleteSelectionArgs);
                delete_batch.add(delete_builder.build());

                Console.log("Event [removed] Identifier: " + pair.getKey(), "Calendar");
                delete_counter++;
            }

            // The deletes run as a second batch after the upserts. An exception here is only
            // printed, and delete_counter may already count operations that were never applied.
            contentResolver.applyBatch(CalendarContract.AUTHORITY, delete_batch);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Errors count as skipped entries and stay out of numEntries; e.g. 3 inserts, 2 updates, 1
        // delete and 1 error add 6 to numEntries and 1 to numSkippedEntries.
        if(syncStats != null) {
            syncStats.numInserts += insert_counter;
            syncStats.numUpdates += update_counter;
            syncStats.numDeletes += delete_counter;
            syncStats.numSkippedEntries += error_counter;
            syncStats.numEntries += insert_counter + update_counter + delete_counter;
        }
    }

    /**
     * Returns every row of one calendar with the listed columns; the caller owns the cursor and
     * must close it.
     */
    protected static Cursor _getAllEventsByCalendarId(long calendarId, ContentResolver contentResolver) {
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DIRTY,
                CalendarContract.Events.DELETED,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events._SYNC_ID
        };

        String selection = CalendarContract.Events.CALENDAR_ID + " =? ";
        String[] selectionArgs = new String[]{ String.valueOf(calendarId) };

        return contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    /**
     * Adds the caller-is-sync-adapter flag and the account name and type to uri; the calendar
     * provider needs all three to accept a write as that account's sync adapter.
     */
    protected static Uri _addSyncAdapterUri(Uri uri, Account account) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .build();
    }

    /**
     * Deletes the calendar whose id is given as text, by appending it as a path segment, and
     * returns how many rows the provider reports deleted, which is 0 when none matched.
     */
    protected static int _deleteCalendar(String calendarId, Account account, ContentResolver contentResolver) {
        final Uri uri = CalendarContract.Calendars.CONTENT_URI
                .buildUpon()
                .appendPath(calendarId)
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .build();

        return contentResolver.delete(uri, null, null);
    }

    /**
     * Returns one of two fixed color ints; subscribeToCalendar passes false, so new calendars get
     * the second value.
     */
    protected static final int _calendarColor(boolean isNight) {
        return isNight ? -620496 : -15831115;
    }
}

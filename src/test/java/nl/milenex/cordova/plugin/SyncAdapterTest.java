/*
 * Runs the calendar sync end to end through SyncService's ISyncAdapter binder, downloading from
 * ExportServer into CalendarProvider. setUp points the adapter at the local server, creates the
 * sync account and binds a fresh adapter. sync() starts one run as the system would, waits until
 * its thread ends and returns the counters. The tests subscribe team calendars, set each team's
 * iCalendar text on the server, then check counts, stored rows and request headers across repeated
 * syncs.
 */
package nl.milenex.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStats;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import calendarprovider.CalendarProvider;
import exportserver.ExportServer;

/**
 * The calendar sync as Android runs it: SyncService hands its adapter's binder to the system,
 * which starts a sync for the account and gets the result back.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    private ExportServer server;
    private Context context;
    private Account account;
    private ISyncAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = new ExportServer();
        // EXPORT_URL is static, so it must be set before any sync for downloads to reach this
        // test's server.
        SyncAdapter.EXPORT_URL = server.url();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        // The account every sync below runs for; SyncHelper's subscriptions in the tests add their
        // calendars under it.
        account = SyncHelper.initializeCalendarSyncAccount(context);

        // One process per test here: the adapter that SyncService keeps must be this test's.
        Field shared = SyncService.class.getDeclaredField("syncAdapter");
        shared.setAccessible(true);
        shared.set(null, null);
        // asInterface gives the ISyncAdapter view of what onBind returns, the interface the sync
        // manager calls.
        adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SyncStats sync() throws Exception {
        // Android's sync manager calls the adapter as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // A one-element array lets the callback hand back the result, and the queue hands over the
        // reporting thread so the caller can wait for it to end.
        SyncResult[] result = new SyncResult[1];
        BlockingQueue<Thread> finished = new ArrayBlockingQueue<>(1);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.add(Thread.currentThread());
            }
        }, CalendarContract.AUTHORITY, account, new Bundle());
        // The sync thread ends after reporting; until then the adapter refuses a new sync.
        finished.poll(30, TimeUnit.SECONDS).join();
        return result[0].stats;
    }

    /**
     * Wraps the given VEVENT blocks in one VCALENDAR, with the CRLF line ends iCalendar uses.
     */
    private static String ics(String... events) {
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//export//NL\r\n");
        for (String event : events) {
            ics.append(event);
        }
        return ics.append("END:VCALENDAR\r\n").toString();
    }

    /** A VEVENT starting at 14:00 Amsterdam time on the given day, lasting two hours. */
    private static String vevent(String uid, String summary, String day) {
        // The location is "Sporthal " plus the uid, so a test can check it per event or remove its
        // line with replace.
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20261201T000000Z\r\nSUMMARY:" + summary
                + "\r\nDTSTART;TZID=Europe/Amsterdam:" + day + "T140000\r\nDTEND;TZID=Europe/Amsterdam:" + day
                + "T160000\r\nLOCATION:Sporthal " + uid + "\r\nEND:VEVENT\r\n";
    }

    /** The events of one calendar as "sync id|title|start|end|location", by sync id. */
    private List<String> events(long calendarId) {
        List<String> rows = new ArrayList<>();
        // Sorted by sync id; SQLite puts null first, so a user's own event is row 0 in the checks
        // below.
        try (Cursor cursor = context.getContentResolver().query(Events.CONTENT_URI,
                new String[]{ Events._SYNC_ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION },
                Events.CALENDAR_ID + " = ?", new String[]{ String.valueOf(calendarId) }, Events._SYNC_ID)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getLong(2) + "|"
                        + cursor.getLong(3) + "|" + cursor.getString(4));
            }
        }
        return rows;
    }

    private static void assertStats(SyncStats stats, int inserts, int updates, int deletes) {
        // All three counts go into one string, for example "3/0/0", so a failure shows them
        // together.
        assertEquals(inserts + "/" + updates + "/" + deletes, stats.numInserts + "/" + stats.numUpdates + "/" + stats.numDeletes);
    }

    @Test
    public void syncMirrorsTheTeamExport() throws Exception {
        // Returns the new calendar's row id; the team id is what the server's teams map is keyed
        // by.
        long heren = SyncHelper.subscribeToCalendar(context, "T1", "team", "Heren 1");
        long dames = SyncHelper.subscribeToCalendar(context, "T2", "team", "Dames 2");
        server.teams.put("T1", ics(vevent("M1", "Heren 1 - Oost", "20270110"), vevent("M2", "West - Heren 1", "20270117")));
        server.teams.put("T2", ics(vevent("M9", "Dames 2 - Zuid", "20270111")));

        // Three matches over two calendars give three inserts; each stored end is 7200000 ms, two
        // hours, after its start.
        assertStats(sync(), 3, 0, 0);
        // 14:00 in Amsterdam in winter is 13:00 UTC.
        assertEquals(List.of("M1|Heren 1 - Oost|1799586000000|1799593200000|Sporthal M1",
                "M2|West - Heren 1|1800190800000|1800198000000|Sporthal M2"), events(heren));
        assertEquals(List.of("M9|Dames 2 - Zuid|1799672400000|1799679600000|Sporthal M9"), events(dames));
        // One download per subscribed calendar.
        assertEquals(2, server.requests.size());
        // Every request carries the app header from APIAuthentication.getHeaders, format json and
        // api 2.0.
        assertEquals(APIAuthentication.getHeaders(context, "json").get("app"), server.requests.get(0).getFirst("app"));
        assertEquals("json", server.requests.get(0).getFirst("format"));
        assertEquals("2.0", server.requests.get(0).getFirst("api"));

        // An event that the user added has no sync id and stays; a match without a location is kept.
        ContentValues own = new ContentValues();
        own.put(Events.CALENDAR_ID, heren);
        own.put(Events.TITLE, "Training");
        context.getContentResolver().insert(Events.CONTENT_URI, own);
        server.teams.put("T1", ics(vevent("M1", "Heren 1 - Noord", "20270110"),
                vevent("M3", "Heren 1 - Oost", "20270124").replace("LOCATION:Sporthal M3\r\n", "")));
        // M3 is the insert and M2, gone from the export, the delete; the two updates are M1 and
        // T2's unchanged M9, since an event found again counts as updated, as the last test also
        // shows.
        assertStats(sync(), 1, 2, 1);
        List<String> changed = events(heren);
        assertEquals(3, changed.size());
        assertTrue(changed.get(0).startsWith("null|Training|"));
        assertTrue(changed.get(1).startsWith("M1|Heren 1 - Noord|"));
        // A VEVENT without LOCATION stores null, not an empty string.
        assertTrue(changed.get(2).startsWith("M3|Heren 1 - Oost|") && changed.get(2).endsWith("|null"));
        assertEquals(1, events(dames).size());
    }

    @Test
    public void teamsThatShareAMatchHoldItOnceEach() throws Exception {
        long heren = SyncHelper.subscribeToCalendar(context, "T1", "team", "Heren 1");
        long dames = SyncHelper.subscribeToCalendar(context, "T2", "team", "Heren 2");
        server.teams.put("T1", ics(vevent("M5", "Heren 1 - Heren 2", "20270110")));
        server.teams.put("T2", ics(vevent("M5", "Heren 1 - Heren 2", "20270110")));

        // Two syncs of the same UID held by two teams still leave one copy in each calendar: the
        // second neither duplicates nor moves it.
        sync();
        sync();
        assertEquals(1, events(heren).size());
        assertEquals(1, events(dames).size());
    }

    @Test
    public void oldAndFailingCalendarsLeaveTheOthersSyncing() throws Exception {
        // A URL in place of a team id: the sync drops this calendar and its preference entry, as
        // checked below.
        long old = SyncHelper.subscribeToCalendar(context, "https://example.org/old.ics", "team", "Oud");
        // Served on the first sync only; afterwards the server answers 404 and the calendar keeps
        // its event.
        long gone = SyncHelper.subscribeToCalendar(context, "T404", "team", "Weg");
        long heren = SyncHelper.subscribeToCalendar(context, "T1", "team", "Heren 1");
        server.teams.put("T404", ics(vevent("M7", "Weg - Oost", "20270110")));
        server.teams.put("T1", ics(vevent("M1", "Heren 1 - Oost", "20270110")));
        sync();

        String key = "calendar.id." + old;
        assertNull(context.getSharedPreferences(context.getPackageName() + SyncHelper.PREFERENCE_URI, Context.MODE_PRIVATE).getString(key, null));
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null,
                CalendarContract.Calendars._ID + " = ?", new String[]{ String.valueOf(old) }, null)) {
            assertEquals(0, cursor.getCount());
        }

        server.teams.remove("T404");
        server.teams.put("T1", ics(vevent("M1", "Heren 1 - Oost", "20270110"), vevent("M2", "West - Heren 1", "20270117")));
        // M2 is inserted and the unchanged M1 counts as one update; the 404 for T404 changes
        // nothing.
        assertStats(sync(), 1, 1, 0);
        assertEquals(1, events(gone).size());
        assertEquals(2, events(heren).size());
    }
}

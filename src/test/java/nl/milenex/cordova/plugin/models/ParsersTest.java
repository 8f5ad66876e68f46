/*
 * Checks the model factories. A league match becomes an Event titled home - away, lasting its
 * length in minutes, at the hall's name. An event JSON maps its fields directly. Incomplete or
 * malformed input to Match.fromJSONObject, Event.fromMatch, Event.fromJSONObject or
 * Event.fromVEvent gives null instead of throwing.
 */
package nl.milenex.cordova.plugin.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.fortuna.ical4j.model.component.VEvent;

import org.json.JSONObject;
import org.junit.Test;

public class ParsersTest {
    private static final long START = 1799586000000L; // 2027-01-10T14:00:00+0100

    private static String team(String name) {
        // The _embedded team object that Match reads for each side; the given name fills both code
        // and naam.
        return "{\"_embedded\":{\"team\":{\"code\":\"" + name + "\",\"naam\":\"" + name + "\"}}}";
    }

    @Test
    public void matchBecomesEvent() throws Exception {
        Match match = Match.fromJSONObject(new JSONObject("{\"code\":\"M1\",\"status\":\"gepland\","
                + "\"tijd\":\"2027-01-10T14:00:00+0100\",\"lengte\":90,\"_embedded\":{"
                + "\"pouleindeling_thuis\":" + team("Home") + ",\"pouleindeling_uit\":" + team("Away") + ","
                + "\"sporthal\":{\"code\":\"S1\",\"naam\":\"Sporthal Noord\"}}}"));
        Event event = Event.fromMatch(match);
        assertEquals("M1", event.identifier);
        assertEquals("Home - Away", event.title);
        assertEquals(START, event.start.getTime());
        // lengte is in minutes: 90 * 60 * 1000 = 5400000 ms after the start.
        assertEquals(START + 90 * 60 * 1000, event.end.getTime());
        assertEquals("Sporthal Noord", event.location);

        event = Event.fromJSONObject(new JSONObject("{\"id\":\"E1\",\"title\":\"Training\",\"location\":\"Hal 2\","
                + "\"url\":\"https://example.org/e1\",\"start\":\"2027-01-10T14:00:00+0100\",\"end\":\"2027-01-10T15:30:00+0100\"}"));
        assertEquals("E1", event.identifier);
        assertEquals("Training", event.title);
        assertEquals("Hal 2", event.location);
        assertEquals("https://example.org/e1", event.url);
        // The +0100 offset is honoured, so both strings at 14:00+0100 give the same instant START.
        assertEquals(START, event.start.getTime());
        assertEquals(START + 90 * 60 * 1000, event.end.getTime());
    }

    @Test
    public void malformedInputGivesNull() throws Exception {
        // A tijd not in the ISO form with offset gives null, and so does a valid tijd without the
        // embedded teams.
        assertNull(Match.fromJSONObject(new JSONObject("{\"code\":\"M1\",\"tijd\":\"10-01-2027\"}")));
        assertNull(Match.fromJSONObject(new JSONObject("{\"code\":\"M1\",\"tijd\":\"2027-01-10T14:00:00+0100\"}")));
        // An empty Match, an event JSON without end and an empty VEvent each give null.
        assertNull(Event.fromMatch(new Match()));
        assertNull(Event.fromJSONObject(new JSONObject("{\"id\":\"E1\",\"start\":\"2027-01-10T14:00:00+0100\"}")));
        assertNull(Event.fromVEvent(new VEvent()));
    }
}

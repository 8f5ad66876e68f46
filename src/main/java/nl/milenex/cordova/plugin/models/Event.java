/*
 * Holds one calendar entry and builds it from a JSON object, from a Match or from an ical4j
 * VEvent. Each factory returns null instead of throwing when anything fails, so callers must check
 * for null. None of them sets description or timezone, and only the JSON factory sets url.
 */
package nl.milenex.cordova.plugin.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.fortuna.ical4j.model.component.VEvent;

import org.json.JSONObject;

public class Event {
    public String title;
    public String description;
    public String location;
    public String url;
    public String timezone;
    public Date start;
    public Date end;

    public String identifier;

    public Event() {

    }

    /**
     * optString gives an empty string for a missing key, so a missing start or end makes parse
     * throw and the method return null, while missing text fields become empty strings.
     */
    public static Event fromJSONObject(JSONObject json) {
        try {
            Event event = new Event();
            event.identifier = json.optString("id");
            event.title = json.optString("title");
            event.location = json.optString("location");
            event.url = json.optString("url");

            // The Z pattern letter expects a numeric offset such as +0100.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            event.start = format.parse(json.optString("start"));
            event.end = format.parse(json.optString("end"));

            return event;
        } catch(Exception e) {
            return null;
        }
    }

    public static Event fromMatch(Match match) {
        try {
            Event event = new Event();
            event.identifier = match.code;
            // A null team makes this line throw, so the whole event becomes null; a null sporthal
            // only leaves location null.
            event.title = match.teamHome.name + " - " + match.teamAway.name;
            event.start = match.datetime;
            // duration is in minutes, so 90 becomes 90 * 1000 * 60 = 5,400,000 ms. The product is
            // computed in int, so it stays exact only up to 35,791 minutes.
            event.end = new Date(match.datetime.getTime() + (match.duration * 1000 * 60));
            event.location = match.sporthal == null ? null : match.sporthal.name;

            return event;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * A missing UID, summary, start or end throws inside the try, so the whole event becomes
     * null. A missing location leaves location null.
     */
    public static Event fromVEvent(VEvent vevent) {
        try {
            Event event = new Event();
            event.identifier = vevent.getUid().getValue();
            event.title = vevent.getSummary().getValue();
            event.start = vevent.getStartDate().getDate();
            event.end = vevent.getEndDate().getDate();
            event.location = vevent.getLocation() == null ? null : vevent.getLocation().getValue();

            return event;
        } catch(Exception e) {
            return null;
        }
    }
}

/*
 * Builds a match from one JSON object whose _embedded part holds the two teams and the venue,
 * returning null when a required part is missing or fails to parse.
 */
package nl.milenex.cordova.plugin.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Match {
    public String code;
    public Date datetime;
    public int duration;
    public String status;
    public Team teamHome;
    public Team teamAway;
    public Sporthal sporthal;

    public Match() {

    }

    /**
     * A missing _embedded object or team path throws, so the method returns null. A missing
     * sporthal makes Sporthal.fromJSONObject return null, so the match keeps a null sporthal. A
     * missing lengte gives duration 0 through optInt.
     */
    public static Match fromJSONObject(JSONObject json) {
        try {
            Match match = new Match();

            match.code = json.optString("code");
            match.status = json.optString("status");

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            match.datetime = format.parse(json.optString("tijd"));

            match.duration = json.optInt("lengte");

            JSONObject embedded = json.optJSONObject("_embedded");
            match.teamHome = Team.fromJSONObject(embedded.optJSONObject("pouleindeling_thuis").optJSONObject("_embedded").optJSONObject("team"));
            match.teamAway = Team.fromJSONObject(embedded.optJSONObject("pouleindeling_uit").optJSONObject("_embedded").optJSONObject("team"));
            match.sporthal = Sporthal.fromJSONObject(embedded.optJSONObject("sporthal"));

            return match;
        } catch(Exception e) {
            return null;
        }
    }
}

/*
 * Reads a team's code and name from JSON, returning null when json is null and empty strings for
 * missing keys.
 */
package nl.milenex.cordova.plugin.models;

import org.json.JSONObject;

public class Team {
    public String code;
    public String name;

    public Team() {

    }

    public static Team fromJSONObject(JSONObject json) {
        try {
            Team team = new Team();

            team.code = json.optString("code");
            team.name = json.optString("naam");

            return team;
        } catch(Exception e) {
            return null;
        }
    }
}

/*
 * Reads a venue's code and name from JSON, returning null when json itself is null and empty
 * strings for missing keys.
 */
package nl.milenex.cordova.plugin.models;

import org.json.JSONObject;

public class Sporthal {
    public String code;
    public String name;

    public Sporthal() {

    }

    public static Sporthal fromJSONObject(JSONObject json) {
        try {
            Sporthal sporthal = new Sporthal();

            sporthal.code = json.optString("code");
            sporthal.name = json.optString("naam");

            return sporthal;
        } catch(Exception e) {
            return null;
        }
    }
}

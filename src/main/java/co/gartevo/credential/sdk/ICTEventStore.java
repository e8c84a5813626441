/*
 * Holds event-string lists keyed by credential ID and converts the whole map to and from JSON with
 * Gson.
 */
package co.gartevo.credential.sdk;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ICTEventStore {
    Map<String, ArrayList<String>> events;

    ICTEventStore() {
        events = new HashMap<>();
    }

    void initFromJSON(String json) {
        Map<String, ArrayList<String>> deserialized = new Gson().fromJson(json, Map.class);
        // If Gson yields null, the map already held is kept.
        if (deserialized != null) {
            events = deserialized;
        }
    }

    String toJSON() {
        return new Gson().toJson(events);
    }

}

/*
 * Keeps an in-memory ICTEventStore of per-credential event lists and persists it as one JSON
 * secret through ICTSecureStorage, under a fixed alias and reference. The constructor loads the
 * stored JSON. Changes made through addEvent, appendEvent or setEvents stay in memory until
 * saveEventStore writes the whole store back. clear drops only the in-memory copy, while logout
 * also removes the stored secret.
 */
package co.gartevo.credential.sdk;

import android.content.Context;

import com.gartevo.securestorage.ICTSecureStorage;

import java.util.ArrayList;

/*
Class in charge of managing the events per credential
Takes care of saving the events into the phone's memory as well as reloading them
 */
class ICTEventStoreManager {

    private static final String STORE_ALIAS = "store";
    private static final String EVENT_STORE_REF = "events";

    private final Context context;
    private final ICTSecureStorage storage;

    private ICTEventStore eventStore;

    ICTEventStoreManager(Context context) {
        this.context = context;
        this.storage = ICTSecureStorage.getInstance();
        reload();
    }

    /**
     * Returns the stored list itself, so edits to it change the store directly. For an unknown ID
     * it returns a fresh list, which is kept only once it is passed to setEvents.
     */
    ArrayList<String> getEvents(String credentialID) {
        ArrayList<String> events = eventStore.events.get(credentialID);
        if (events == null) {
            events = new ArrayList<>();
        }
        return events;
    }

    void saveEventStore() {
        storeSecurely(eventStore.toJSON());
    }

    void appendEvent(String credentialID, String event) {
        ArrayList<String> events = getEvents(credentialID);
        // Only an empty list gets the event added; otherwise the last event is overwritten, so the
        // list length stays the same.
        if (events.size() == 0) {
            events.add(event);
        } else {
            events.set(events.size() - 1, event);
        }
        setEvents(credentialID, events);
    }

    void addEvent(String credentialID, String event) {
        ArrayList<String> events = getEvents(credentialID);
        events.add(event);
        setEvents(credentialID, events);
    }

    void setEvents(String credentialID, ArrayList<String> events) {
        this.eventStore.events.put(credentialID, events);
    }

    void reload() {
        String retrieved = storage.loadSecret(STORE_ALIAS, EVENT_STORE_REF, context);
        eventStore = new ICTEventStore();
        if (!retrieved.isEmpty()) {
            eventStore.initFromJSON(retrieved);
        }
    }

    void clear() {
        eventStore = new ICTEventStore();
    }

    void logout() {
        clear();
        storage.removeSecret(STORE_ALIAS, EVENT_STORE_REF, context);
    }

    private void storeSecurely(String content) {
        if (content != null) {
            storage.registerSecret(STORE_ALIAS, EVENT_STORE_REF, content, context);
        }
    }
}

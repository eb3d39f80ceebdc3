/*
 * Declares remote-store calls for events: listing them, adding one from a time span with title and
 * description, and clearing.
 */
package app.storage.remote;

import callback.RemoteStore;
import callback.Result;

public interface EventStore extends RemoteStore {
    Result<EventItem> listEvents();
    void addEvent(long startTime, long endTime, String title, String description);
    void clearEvents ();
}

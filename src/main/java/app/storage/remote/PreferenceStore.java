/*
 * Declares remote-store calls to read a preference by id and write one key-value entry.
 */
package app.storage.remote;

import callback.RemoteStore;
import callback.Result;

public interface PreferenceStore extends RemoteStore {
    public Result<Preference> get(String id);
    public void updateEntry(String key, String value);
}

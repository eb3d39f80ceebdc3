/*
 * Declares remote-store calls to list items and update an item's text by id.
 */
package app.storage.remote;

import callback.RemoteStore;
import callback.Result;

public interface ItemStore extends RemoteStore {
    public void updateItem(String id, String text);
    public Result<Item> listItems();
}

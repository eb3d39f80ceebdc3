/*
 * Declares remote-store calls to list notes, update one (text before id) and delete one by id.
 */
package app.storage.remote;

import callback.RemoteStore;
import callback.Result;

public interface NoteStore extends RemoteStore {
    Result<NoteItem> listNotes();
    void updateNote(String note, String id);
    void delete(String noteId);
}

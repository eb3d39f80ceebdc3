/*
 * Callbacks that add, remove and bind list items by index, against a MessageAdapter or a LogEntry
 * and its View.
 */
package app.listener;

import android.view.View;

public interface ItemActionListener {
    void addItem(int idx, MessageAdapter rvBaseAdapter);
    void removeItem(int idx, MessageAdapter rvBaseAdapter);
    void bindItem(int idx, app.comments.viewmodel.LogEntry rvItem);
    void bindView(View view, int idx, app.comments.viewmodel.LogEntry rvItem);
}

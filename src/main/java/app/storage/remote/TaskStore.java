/*
 * Declares remote-store calls to list tasks, add one with position, id, time span, status and
 * title, and clear them.
 */
package app.storage.remote;

import callback.RemoteStore;
import callback.Result;

public interface TaskStore extends RemoteStore {
    Result<TaskItem> listTasks();
    void addTask(long position, String taskId, long startTime, long endTime, long status, String title);
    void clearTasks();
}

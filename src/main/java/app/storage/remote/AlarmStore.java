/*
 * Declares the remote-store operations for alarms: writing one alarm's full set of fields by id,
 * listing alarms, and deleting by id.
 */
package app.storage.remote;

import callback.RemoteStore;
import callback.Result;

public interface AlarmStore extends RemoteStore {
    public void updateAlarm(String alarmId, long hour, long minute, long repeatDays, long enabled, Long ringtoneId, String label, String sound, long vibrate, long snooze, long volume, long createdAt, String title, String message, String extra, long updatedAt, long nextTime);
    public Result<AlarmItem> listAlarms();
	public void delete(String alarmId);
}

/*
 * Callback pair notified when an action starts and when it finishes.
 */
package app.callback2;

public interface ActionCallback {

	void onStart ();

	void onFinish ();
}

/*
 * A marker interface that adds nothing to the result-listener contract it extends.
 */
package app.callback;

public interface ObservableResultListener extends ResultListener {
}

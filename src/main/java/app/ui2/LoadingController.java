/*
 * Takes a Model and reports whether loading is still in progress.
 */
package app.ui2;

public interface LoadingController
{
    boolean isLoading();

    void setModel(Model model);
}

/*
 * Factory for the ui2 collaborators. It creates a context helper, a named panel, a named overlay,
 * an item view from a LayoutInflater, a fragment host, a named controller builder and a model
 * builder.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;

public interface ViewFactory {

    ContextHelper createHelper(Context context);
    ActivityBinder createPanel(String name);
    ModelLauncher createOverlay(String name);
    ItemView createView(LayoutInflater layoutInflater);

    FragmentHost createHost();

    ControllerBuilder createBuilder(Context context, String name);

    ModelBuilder createModelBuilder();
}

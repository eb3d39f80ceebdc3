/*
 * GdprController that can also create a Task, refresh, and attach an androidx Fragment.
 */
package app.ui2;

import androidx.fragment.app.Fragment;

import app.ui2.GdprController;

import rs.lib.mp.task.Task;

public interface FragmentHost extends GdprController {

    Task createTask();

    void refresh();

    void attachFragment(Fragment fragment);
}

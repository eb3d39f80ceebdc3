// Stand-in for the ads SDK (not served by any registry): TaskBuilder.viewFactory is its entry
// point. It has no ad to show: nothing ever loads or becomes ready, showing does nothing, and no
// consent to personalised ads is given.
package ads

import android.app.Activity
import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import app.ui2.ActivityBinder
import app.ui2.ContextHelper
import app.ui2.ControllerBuilder
import app.ui2.FragmentHost
import app.ui2.ItemView
import app.ui2.LaunchMode
import app.ui2.LaunchParams
import app.ui2.LoadingController
import app.ui2.Model
import app.ui2.ModelBuilder
import app.ui2.ModelLauncher
import app.ui2.Options
import app.ui2.StyleConfig
import app.ui2.ViewFactory
import rs.lib.mp.task.Task

object TaskBuilder {
    @JvmStatic
    val viewFactory: ViewFactory = object : ViewFactory {
        override fun createHelper(context: Context) = object : ContextHelper {}

        override fun createPanel(name: String) = object : ActivityBinder {
            override fun attachTo(activity: Activity) {}
            override fun setModel(model: Model) {}
            override fun isLoading() = false
            override fun setOptions(options: Options) {}
            override fun canShow() = false
        }

        override fun createOverlay(name: String) = object : ModelLauncher {
            override fun launchIn(currentModel: Model, launchParams: LaunchParams) {}
            override fun isReady() = false
            override fun attachTo(activity: Activity, launchMode: LaunchMode) {}
        }

        /** Only called to show a loaded ad, and none ever loads. */
        override fun createView(layoutInflater: LayoutInflater): ItemView =
            throw IllegalStateException("No ad to show")

        override fun createHost() = object : FragmentHost {
            override fun hasConsent() = false
            override fun createTask(): Task = object : Task() {
                // No consent form to load or show: done at once.
                override fun doStart() = done()
            }
            override fun refresh() {}
            override fun attachFragment(fragment: Fragment) {}
        }

        override fun createBuilder(context: Context, name: String) = object : ControllerBuilder {
            override fun build() = object : LoadingController {
                override fun isLoading() = false
                override fun setModel(model: Model) {}
            }

            override fun setOptions(options: Options) = this
            override fun setStyle(style: StyleConfig) = this
        }

        override fun createModelBuilder() = object : ModelBuilder {
            private var location: Location? = null
            override fun reset() {
                location = null
            }
            override fun setLocation(location: Location) {
                this.location = location
            }
            override fun getLocation() = location
            override fun build() = Model()
        }
    }
}

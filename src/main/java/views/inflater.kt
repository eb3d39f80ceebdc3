package views

import android.view.LayoutInflater
import android.view.View

/**
 * The layout inflater of the view's context.
 */
val View.inflater: LayoutInflater
    get() = LayoutInflater.from(context)

/*
 * Base for hosts of app views, indexed both by view ID and by display ID, with an optional
 * listener told when a package is added to or removed from a display. Subclasses decide which
 * packages are allowed and how to start, launch and stop.
 */
package app.view

import android.content.Context
import virtualdisplay.ActionDispatcher

import java.util.HashMap

abstract class AppViewRegistry(val context: Context) {
    val viewsById = HashMap<Int, AppViewHost>()
    val viewsByDisplayId = HashMap<Int, AppViewHost>()
    var listener: ActionDispatcher? = null

    abstract fun isPackageAllowed(packageName: String): Boolean

    fun notifyListener(displayId: Int, packageName: String, isAdded: Boolean) {
        listener?.invoke(displayId, packageName, isAdded)
    }

    abstract fun start()

    open fun removeView(viewId: Int) {
        // Both maps must stay in step, so removing by view ID also drops the entry under that
        // host's display ID.
        val removedHost = viewsById.remove(viewId)
        if (removedHost != null) {
            val displayId = removedHost.getDisplayId()
            viewsByDisplayId.remove(displayId)
        }
    }

    fun getViewByDisplayId(displayId: Int): AppViewHost? = viewsByDisplayId[displayId]
    fun getView(viewId: Int): AppViewHost? = viewsById[viewId]

    abstract fun launchApp(displayId: Int, packageName: String)
    abstract fun launchInView(viewId: Int, packageName: String)
    abstract fun stop()
}

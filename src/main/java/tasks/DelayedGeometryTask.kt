package tasks

import app.view.AppViewHost

/**
 * Posted after a view's size changes; tells the caller whether the view's display is there to show
 * the new geometry. kind names the view's level.
 */
class DelayedGeometryTask(val kind: Int, val callback: (Boolean) -> Unit, val view: AppViewHost) : Runnable {
    override fun run() {
        callback(view.getDisplayId() != -1)
    }
}

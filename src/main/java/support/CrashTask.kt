package support

import com.example.car_launcher.MainActivity

/**
 * Tells the Dart side that the app shown in a display view crashed: processName is the crashed
 * app, displayId the display it was shown on.
 */
class CrashTask(val activity: MainActivity, val processName: String, val displayId: Int) : Runnable {
    override fun run() {
        val views = activity.vdViews
        val view = views.displayRegistry.getViewByDisplayId(displayId) ?: return
        views.textureHelper.notifyPackage(view.getViewId(), processName, false, true)
    }
}

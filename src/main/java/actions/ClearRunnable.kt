package actions

import app.view.AppViewRegistry

/**
 * Forgets the package shown on a display once its last task is gone; kind picks the launcher
 * registry of the level (2 Q, 3 R, 5 T).
 */
class ClearRunnable(val displayId: Int, val kind: Int, val launcher: AppViewRegistry) : Runnable {
    override fun run() {
        val packages = when (kind) {
            2 -> (launcher as app.device.DisplayAppLauncher).displayPackages
            3 -> (launcher as app.tethering.DisplayAppLauncher).displayPackages
            else -> (launcher as app.display2.DisplayAppLauncher).displayPackages
        }
        packages.remove(displayId)
    }
}

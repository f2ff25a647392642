package app.tethering

import android.net.TetheringManager
import app.view.HotspotController

/**
 * Start-tethering callback of the R, S and T hotspot controllers: tells the controller's on/off
 * listener that the hotspot came up, or that it stays off when starting failed. kind 0 is
 * app.tethering's TetherController, 1 app.display's TetheringController, 2 app.display2's
 * HotspotController.
 */
class TetheringStartCallback(val controller: HotspotController, val kind: Int = 1) :
    TetheringManager.StartTetheringCallback {

    override fun onTetheringStarted() {
        stateCallback()?.invoke(true)
    }

    override fun onTetheringFailed(error: Int) {
        stateCallback()?.invoke(false)
    }

    private fun stateCallback(): ((Boolean) -> Unit)? = when (kind) {
        0 -> (controller as TetherController).tetherStateCallback
        1 -> (controller as app.display.TetheringController).tetheringStateCallback
        else -> (controller as app.display2.HotspotController).tetheringCallback
    }
}

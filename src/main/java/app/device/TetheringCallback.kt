package app.device

import android.net.ConnectivityManager

/**
 * Start-tethering callback of the Q hotspot controller: tells the controller's on/off listener
 * that the hotspot came up, or that it stays off when starting failed.
 */
internal class TetheringCallback(val controller: TetheringController) :
    ConnectivityManager.OnStartTetheringCallback() {

    override fun onTetheringStarted() {
        controller.tetherStateCallback?.invoke(true)
    }

    override fun onTetheringFailed() {
        controller.tetherStateCallback?.invoke(false)
    }
}

package app.device

import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import app.tethering.TetherController
import app.view.HotspotController

/**
 * Service-state listener of the Q and R hotspot controllers. On each service state change the
 * controller's availability callback is told its current availability. kind 0 is app.device's
 * TetheringController, 1 app.tethering's TetherController.
 */
class ServiceStateListener(val controller: HotspotController, val kind: Int) : PhoneStateListener() {

    override fun onServiceStateChanged(serviceState: ServiceState) {
        when (kind) {
            0 -> {
                val target = controller as TetheringController
                target.simStateCallback?.invoke(target.isAvailable())
            }
            else -> {
                val target = controller as TetherController
                target.simStateCallback?.invoke(target.isAvailable())
            }
        }
    }
}

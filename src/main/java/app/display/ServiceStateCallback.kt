package app.display

import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import app.view.HotspotController

/**
 * Service-state callback of the S and T hotspot controllers. On each service state change the
 * controller's availability callback is told its current availability. kind 0 is app.display's
 * TetheringController, 1 app.display2's HotspotController.
 */
class ServiceStateCallback(val controller: HotspotController, val kind: Int = 0) :
    TelephonyCallback(), TelephonyCallback.ServiceStateListener {

    override fun onServiceStateChanged(serviceState: ServiceState) {
        when (kind) {
            0 -> {
                val target = controller as TetheringController
                target.simStateCallback?.invoke(target.isAvailable())
            }
            else -> {
                val target = controller as app.display2.HotspotController
                target.simCallback?.invoke(target.isAvailable())
            }
        }
    }
}

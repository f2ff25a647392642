package app.display2

import android.telephony.TelephonyCallback
import app.display.ServiceStateCallback

/** Hands the service-state callback to TelephonyManager under its framework type. */
object CallbackWrapper {
    fun wrap(callback: ServiceStateCallback): TelephonyCallback = callback
}

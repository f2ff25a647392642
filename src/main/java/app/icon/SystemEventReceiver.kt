/*
 * Serves three broadcast jobs, chosen by constructor: package events for Flutter, the 24-hour time
 * setting, and a watch on the Google Play services package. The constructor fixes mode, which
 * picks the branch in onReceive, and stores its owner in context, which is cast back there. Only
 * the time variant registers its own event channel. The first two send to the sink that listen
 * sets and cancel clears.
 */
package app.icon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.EventChannel
import p1.PlayServicesMonitor
import io.flutter.plugin.common.BinaryMessenger

class SystemEventReceiver : BroadcastReceiver, EventChannel.StreamHandler {

    private val mode: Int
    /**
     * Holds an AppPackageManager, MainActivity or PlayServicesMonitor, so the cast in each
     * onReceive branch relies on mode matching the constructor used.
     */
    val context: Any

    private var sink: EventChannel.EventSink? = null

    // Reports installed, removed, changed and updated packages
    constructor(appManager: AppPackageManager) : super() {
        mode = 0
        this.context = appManager
    }

    // Reports whether the system uses the 24-hour time format
    constructor(context: MainActivity, messenger: BinaryMessenger) : super() {
        mode = 1
        this.context = context
        EventChannel(
            messenger,
            "com.example.car_launcher/Time24"
        ).setStreamHandler(this)
    }

    // Watches changes of the Google Play services package
    constructor(monitor: PlayServicesMonitor) : super() {
        mode = 2
        this.context = monitor
    }

    override fun onListen(args: Any?, eventSink: EventChannel.EventSink?) {
        sink = eventSink
    }

    override fun onCancel(args: Any?) {
        sink = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            0 -> {
                val data = intent.data
                Log.d(
                    "AppManager",
                    "PackageActionObserver event: ${data?.encodedSchemeSpecificPart} ${intent.action}"
                )
                // Flutter receives the enum ordinal, so reordering PackageAction changes the
                // numbers sent.
                var action = when (intent.action) {
                    "android.intent.action.PACKAGE_ADDED" -> PackageAction.ADDED
                    "android.intent.action.PACKAGE_REMOVED" -> PackageAction.REMOVED
                    "android.intent.action.PACKAGE_CHANGED" -> PackageAction.CHANGED
                    else -> PackageAction.UNKNOWN
                }
                if (action == PackageAction.UNKNOWN) {
                    return
                }
                // An ADDED or CHANGED broadcast that carries the replacing flag becomes UPDATED,
                // so an update emits one event rather than a REMOVED followed by an ADDED.
                if (intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                    // The removal half of an update is reported as the update itself
                    if (action == PackageAction.REMOVED) {
                        return
                    }
                    action = PackageAction.UPDATED
                }
                val packageName = intent.data?.encodedSchemeSpecificPart ?: return
                // Here context is the onReceive parameter, which shadows the field, so broadcasts
                // about this app's own package are dropped.
                if (packageName == context.packageName) {
                    return
                }
                val event = mutableMapOf<String, Any>(
                    "action" to action.ordinal,
                    "packageName" to packageName
                )
                // A removed package has nothing to look up; for other actions the app key is left
                // out when getAppInfo returns null.
                if (action != PackageAction.REMOVED) {
                    val app = (this.context as AppPackageManager).getAppInfo(packageName)
                    if (app != null) {
                        event["app"] = app
                    }
                }
                sink?.success(event)
            }
            1 -> {
                // Sends true only when the time_12_24 setting reads 24; an unset setting returns
                // null and sends false, and so does 12.
                sink?.success(
                    Settings.System.getString(
                        (this.context as Context).contentResolver,
                        "time_12_24"
                    ) == "24"
                )
            }
            else -> {
                val data = intent.data
                if ("com.google.android.gms" == data?.schemeSpecificPart) {
                    (this.context as PlayServicesMonitor).c
                    throw NullPointerException()
                }
            }
        }
    }
}

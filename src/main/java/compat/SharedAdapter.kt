package compat

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import app.device.ActivityMonitor
import app.icon.MainActivityCallback
import app.view.WindowCallbacks
import bridge.DisplayBridge
import com.example.car_launcher.MainActivity
import viewutil.ViewWrapper
import windowcontrol.Api30WindowController
import windowcontrol.Api35WindowController
import windowcontrol.LegacyWindowController
import windowutil.WindowUtils

/**
 * Kind-numbered adapter. Built with a kind and a target it is a DisplayBridge over that target
 * (kind 15: the network-status sink over the connection manager's event sink). Built with the
 * activity and its crash callback it is Q's window policy, watching processes and activities
 * through an ActivityMonitor while the window is resumed.
 */
class SharedAdapter : DisplayBridge, WindowCallbacks {
    private val monitor: ActivityMonitor?

    constructor(kind: Int, target: Any) : super(target) {
        monitor = null
    }

    constructor(activity: MainActivity, callback: MainActivityCallback) :
        this(ActivityMonitor(activity, callback))

    private constructor(monitor: ActivityMonitor) : super(monitor) {
        this.monitor = monitor
    }

    override fun create(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        WindowUtils.prepareWindow(window)

        val content = ViewWrapper(window.decorView.findViewById<View>(android.R.id.content))
        val controller = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> Api35WindowController(window, content)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Api30WindowController(window, content)
            else -> LegacyWindowController(window, content)
        }
        controller.hideSystemBars()
        controller.setImmersive()
    }

    override fun start(window: Window) {}

    /** The monitor is registered only while the window is resumed. */
    override fun resume(window: Window) {
        monitor!!.register()
    }

    override fun pause(window: Window) {
        monitor!!.unregister()
    }

    override fun stop(window: Window) {}

    override fun destroy(window: Window) {}

    override fun focusChanged(window: Window) {}
}

/*
 * Prepares the launcher's window and ties the process watcher to the window lifecycle. At
 * construction it checks through Kotlin reflection that onRotateDisplay on
 * IDisplayWindowRotationController and on its Stub has the expected parameter types. Only if both
 * match does it install a RotationController with the window manager service. create sets window
 * flags and hides the system bars through a controller chosen by SDK level. start and stop
 * register and unregister the ActivityWatcher's observers, and the other lifecycle calls do
 * nothing.
 */
package app.display

import windowcontrol.LegacyWindowController
import windowcontrol.Api30WindowController
import windowcontrol.Api35WindowController
import android.os.Build
import android.view.IDisplayWindowRotationCallback
import android.view.IDisplayWindowRotationController
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import app.tethering.RotationController
import app.view.WindowCallbacks
import app.icon.MainActivityCallback
import com.example.car_launcher.MainActivity
import kotlin.reflect.KCallable
import kotlin.reflect.KType
import kotlin.reflect.full.createType
import kotlin.reflect.full.withNullability
import kotlin.reflect.typeOf
import viewutil.ViewWrapper
import windowutil.WindowUtils

class WindowRotationSetup(
    activity: MainActivity,
    callback: MainActivityCallback
) : WindowCallbacks {
    val processWatcher = ActivityWatcher(activity, callback)

    init {
        // firstOrNull takes the first member with this name. If that member has a different shape,
        // or there is none, the check fails and no controller is installed.
        val callbackSignature = IDisplayWindowRotationController::class.members.firstOrNull { it.name == "onRotateDisplay" }
        val callbackImplSignature = IDisplayWindowRotationController.Stub::class.members.firstOrNull { it.name == "onRotateDisplay" }

        if (isRotateCallbackSignature(callbackSignature, typeOf<IDisplayWindowRotationController>()) &&
            isRotateCallbackSignature(callbackImplSignature, typeOf<IDisplayWindowRotationController.Stub>())
        ) {
            WindowManagerGlobal.getWindowManagerService().setDisplayWindowRotationController(
                RotationController()
            )
        }
    }

    companion object {
        // Checks that onRotateDisplay has the (owner, Int, Int, Int, IDisplayWindowRotationCallback) signature
        @JvmStatic
        fun isRotateCallbackSignature(function: KCallable<*>?, owner: KType): Boolean {
            return function != null &&
                function.parameters.size == 5 &&
                function.parameters[0].type == owner &&
                function.parameters[1].type == typeOf<Int>() &&
                function.parameters[2].type == typeOf<Int>() &&
                function.parameters[3].type == typeOf<Int>() &&
                function.parameters[4].type.withNullability(false) ==
                    IDisplayWindowRotationCallback::class.createType(emptyList(), false, emptyList())
        }
    }

    override fun create(window: Window) {
        window.addPrivateFlags(536870912)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        WindowUtils.prepareWindow(window)

        val contentView = window.decorView.findViewById<View>(android.R.id.content)
        val windowHelper = ViewWrapper(contentView)

        val sdkInt = Build.VERSION.SDK_INT
        // Controllers are chosen from the highest level down: API 35 and above, then 30 to 34,
        // then below 30.
        val windowController = when {
            sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> Api35WindowController(window, windowHelper)
            sdkInt >= Build.VERSION_CODES.R -> Api30WindowController(window, windowHelper)
            else -> LegacyWindowController(window, windowHelper)
        }

        windowController.hideSystemBars()
        windowController.setImmersive()
    }

    override fun start(window: Window) {
        // The watchers are registered only between start and stop, and stop also clears the
        // activity controller.
        processWatcher.registerWatchers()
    }

    override fun stop(window: Window) {
        processWatcher.unregisterWatchers()
    }

    override fun resume(window: Window) {}

    override fun pause(window: Window) {}

    override fun focusChanged(window: Window) {}

    override fun destroy(window: Window) {}
}

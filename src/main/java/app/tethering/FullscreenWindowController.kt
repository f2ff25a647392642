/*
 * Sets up the launcher's window as an immersive, hardware-accelerated window and ties process
 * monitoring to the activity's resume and pause. Construction looks up onRotateDisplay by
 * reflection on the rotation controller interface and on its Stub, and registers a
 * RotationController with the window manager only when both match the expected signature. create
 * picks a bar-hiding controller by SDK level. resume stops the ProcessMonitor and pause starts it,
 * so monitoring runs between a pause and the next resume.
 */
package app.tethering

import android.os.Build
import android.view.IDisplayWindowRotationCallback
import android.view.IDisplayWindowRotationController
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal

import viewutil.ViewWrapper
import windowutil.WindowUtils
import windowcontrol.Api30WindowController
import windowcontrol.Api35WindowController
import windowcontrol.LegacyWindowController
import util.TypeUtils

import app.icon.MainActivityCallback
import app.view.WindowCallbacks

import com.example.car_launcher.MainActivity

import kotlin.reflect.KCallable
import kotlin.reflect.KType
import kotlin.reflect.full.createType
import kotlin.reflect.typeOf

/**
 * Configures the launcher window and toggles process monitoring with the window lifecycle.
 */
class FullscreenWindowController(
    activity: MainActivity,
    mainActivityCallback: MainActivityCallback
) : WindowCallbacks {
    val activityWatcher = ProcessMonitor(activity, mainActivityCallback)

    init {
        // firstOrNull takes the first member with this name, so only one overload is checked.
        val rotateMethod = IDisplayWindowRotationController::class
            .members
            .firstOrNull { it.name == "onRotateDisplay" }
        val stubMethod = IDisplayWindowRotationController.Stub::class
            .members
            .firstOrNull { it.name == "onRotateDisplay" }

        // Register rotation controller if rotation callback signature matches.
        if (matchesRotationSignature(rotateMethod, typeOf<IDisplayWindowRotationController>())
            && matchesRotationSignature(stubMethod, typeOf<IDisplayWindowRotationController.Stub>())
        ) {
            val rotationController = RotationController()
            val wmgInterface = WindowManagerGlobal.getWindowManagerService()
            wmgInterface.setDisplayWindowRotationController(rotationController)
        }
    }

    override fun focusChanged(window: Window) {

    }

    override fun start(window: Window) {

    }

    override fun create(window: Window) {
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window pass to windows behind it, and
        // FLAG_SPLIT_TOUCH lets a multi-touch gesture be split across windows.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        WindowUtils.prepareWindow(window)

        val decorView = window.getDecorView()
        val pndView = decorView.findViewById<View?>(android.R.id.content)
        val contentWrapper = ViewWrapper(pndView)

        val versionFlag = Build.VERSION.SDK_INT
        // API 35 and above, API 30 to 34, and anything older each get their own controller, and
        // all three are driven by the same two calls below.
        val visibilityController = if (versionFlag >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Api35WindowController(window, contentWrapper)
        } else if (versionFlag >= Build.VERSION_CODES.R) {
            Api30WindowController(window, contentWrapper)
        } else {
            LegacyWindowController(window, contentWrapper)
        }

        visibilityController.hideSystemBars()
        visibilityController.setImmersive()
    }

    override fun resume(window: Window) {
        activityWatcher.stopMonitoring()
    }

    override fun pause(window: Window) {
        activityWatcher.startMonitoring()
    }

    override fun stop(window: Window?) {

    }

    override fun destroy(window: Window?) {

    }

    companion object {
        @JvmStatic
        fun matchesRotationSignature(
            method: KCallable<*>?, rotationControllerType: KType
        ): Boolean {
            // KCallable.parameters lists the instance receiver first, so five entries mean the
            // receiver plus four arguments: three Ints and the rotation callback. A missing
            // member, a different count or any type mismatch returns false.
            if (method == null) {
                return false
            }
            val parameters = method.parameters
            if (parameters.size != 5 || parameters[0].type != rotationControllerType) {
                return false
            }
            val intType = typeOf<Int>()
            if (parameters[1].type != intType
                || parameters[2].type != intType
                || parameters[3].type != intType
            ) {
                return false
            }
            // The last parameter's type goes through TypeUtils.normalizeType before it is compared
            // with a non-nullable IDisplayWindowRotationCallback type that has no type arguments.
            val callbackType = TypeUtils.normalizeType(parameters[4].type)
            val expectedRotationType = IDisplayWindowRotationCallback::class.createType(
                emptyList(),
                false,
                emptyList()
            )
            return callbackType == expectedRotationType
        }
    }
}

/*
 * Routes a three-argument PackageCallback to a target chosen by kind. Kind 0 forwards a package
 * notification to the controller's textureHelper, and kind 1 replies on a Flutter MethodChannel
 * with a size and texture map. Every other kind asks a per-platform launcher to start a package on
 * a display. Each branch casts target and arguments to fixed types, so a kind paired with the
 * wrong target fails with ClassCastException.
 */
package virtualdisplay

import app.function.PackageCallback
import io.flutter.plugin.common.MethodChannel

// Shared callback; kind selects the target type and how the arguments are used
class ActionDispatcher(val kind: Int, val target: Any) :
    PackageCallback {
    /**
     * Always returns Unit; results leave through the target, never through the return value.
     */
    override operator fun invoke(
        arg1: Any,
        arg2: Any,
        arg3: Any,
    ): Any {
        when (kind) {
            0 -> {
                val self = target as VirtualDisplayController
                val viewId = arg1 as Int
                val packageName = arg2 as String
                val imeOrWallpaper = arg3 as Boolean
                // The last argument is always false on this path; only the first three come from
                // the caller.
                self.textureHelper.notifyPackage(viewId, packageName, imeOrWallpaper, false)
            }

            1 -> {
                val result = target as MethodChannel.Result
                val textureId = arg1 as Int
                val width = arg2 as Double
                val height = arg3 as Double
                // For example, arguments (7, 1080.0, 720.0) reply {width=1080.0, height=720.0,
                // textureId=7}, and width and height must arrive as Double or the cast throws.
                val replyMap: MutableMap<String, Any> = HashMap()
                replyMap["width"] = width
                replyMap["height"] = height
                replyMap["textureId"] = textureId
                result.success(replyMap)
            }

            2 -> {
                val manager = target as app.device.DisplayAppLauncher
                val viewId = arg1 as Int
                val displayId = arg2 as Int
                val pkg = arg3 as String
                try {
                    manager.launchAppOnDisplay(displayId, pkg)
                } catch (e: Exception) {
                    // viewId appears only in this message; the launch needs just displayId and
                    // pkg, and any exception is rethrown as RuntimeException with all three and
                    // the cause's text.
                    throw RuntimeException("startAppOnView $viewId $displayId $pkg: $e")
                }
            }

            3 -> {
                val m = target as app.tethering.DisplayAppLauncher
                val viewId = arg1 as Int
                val displayId = arg2 as Int
                val pkg = arg3 as String
                try {
                    m.launchAppOnDisplay(displayId, pkg)
                } catch (e: Exception) {
                    throw RuntimeException("startAppOnView $viewId $displayId $pkg: $e")
                }
            }

            4 -> {
                val m = target as app.display.LauncherTaskManager
                val viewId = arg1 as Int
                val displayId = arg2 as Int
                val pkg = arg3 as String
                try {
                    m.launchAppOnDisplay(displayId, pkg)
                } catch (e: Exception) {
                    throw RuntimeException("startAppOnView $viewId $displayId $pkg: $e")
                }
            }

            else -> {
                // Any kind above 4 lands here and is treated as this launcher type.
                val m = target as app.display2.DisplayAppLauncher
                val viewId = arg1 as Int
                val displayId = arg2 as Int
                val pkg = arg3 as String
                try {
                    m.launchAppOnDisplay(displayId, pkg)
                } catch (e: Exception) {
                    throw RuntimeException("startAppOnView $viewId $displayId $pkg: $e")
                }
            }
        }
        return Unit
    }
}

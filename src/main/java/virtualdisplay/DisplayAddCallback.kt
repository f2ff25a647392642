/*
 * Finishes display creation when a host reports its texture: registers the host by view id and by
 * display id, then passes the texture id on.
 */
package virtualdisplay

import app.function.PackageCallback
import app.view.AppViewHost

class DisplayAddCallback(
    val controller: VirtualDisplayController,
    val callback: (Int) -> Unit
) : PackageCallback {
    override operator fun invoke(
        arg1: Any,
        arg2: Any,
        arg3: Any
    ): Any {
        val viewId = arg1 as Int
        val textureId = arg2 as Int
        val view = arg3 as AppViewHost
        val registry = controller.displayRegistry
        // Checked before either map is written, so neither map holds a -1 display and the callback
        // doesn't run.
        if (view.getDisplayId() == -1) {
            throw IllegalStateException("Try to add invalid display")
        }
        registry.viewsById.put(viewId, view)
        registry.viewsByDisplayId.put(view.getDisplayId(), view)
        callback(textureId)
        return Unit
    }
}

package platform

import bridge.DisplayBridge
import virtualdisplay.VirtualDisplayController

/**
 * Makes a new surface for a hybrid view's virtual display each time it is invoked; kind 5 takes it
 * from the Flutter renderer of a VirtualDisplayController.
 */
class PlatformContext(val kind: Int, val target: Any) {
    operator fun invoke(): DisplayBridge {
        val producer = (target as VirtualDisplayController).renderer.createSurfaceProducer()
        return DisplayBridge(DisplayBridge(producer))
    }
}

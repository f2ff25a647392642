/*
 * Turns Flutter's platform-view channel calls into VirtualDisplayController calls. create records
 * the view's scale, asks the controller for a display and replies once a texture id arrives.
 * resize reuses the recorded scale, and dispose forgets it. offset and touch go straight through.
 * The scales map is the only state kept here, keyed by view id.
 */
package virtualdisplay

import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel
import io.flutter.plugin.common.MethodChannel

/** Hands Flutter's platform-view calls on to the VirtualDisplayController. */
class VirtualDisplayPlatformViews(val controller: VirtualDisplayController) :
    PlatformViewsChannel.PlatformViewsHandler {
    /**
     * Scale per view id, set by create and dropped by dispose; resize falls back to 1.0 for an id
     * it has no scale for.
     */
    private val scales = HashMap<Int, Double>()

    override fun create(request: PlatformViewsChannel.PlatformViewCreationRequest, result: MethodChannel.Result) {
        scales[request.viewId] = request.scale
        controller.createDisplay(
            VirtualDisplayViewCreationRequest(
                request.viewId, request.viewType, request.logicalWidth, request.logicalHeight,
                request.direction, request.scale, request.params
            )
        ) { textureId ->
            // Kind 1 replies with the view's size and texture id.
            ActionDispatcher(1, result)(textureId, request.logicalWidth, request.logicalHeight)
        }
    }

    override fun dispose(viewId: Int) {
        scales.remove(viewId)
        controller.disposeDisplay(viewId)
    }

    override fun resize(request: PlatformViewsChannel.PlatformViewResizeRequest, result: MethodChannel.Result) {
        val view = controller.displayViews[request.viewId]
        // An id the controller has no view for gets error code 5, and no resize happens.
        if (view == null) {
            result.error("5", "unknown viewId ${request.viewId}", null)
            return
        }
        view.setDisplaySize(
            request.newLogicalWidth, request.newLogicalHeight, scales[request.viewId] ?: 1.0, false
        ) { _ ->
            result.success(mapOf("width" to request.newLogicalWidth, "height" to request.newLogicalHeight))
        }
    }

    override fun offset(viewId: Int, top: Double, left: Double) {
        controller.displayViews[viewId]?.setOffset(left, top)
    }

    override fun onTouch(touch: PlatformViewsChannel.PlatformViewTouch) {
        controller.dispatchTouchEvent(touch)
    }
}

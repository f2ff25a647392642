package app.display

import android.view.IDisplayWindowRotationCallback
import android.view.IDisplayWindowRotationController
import android.window.WindowContainerTransaction

/**
 * Display rotation controller that changes nothing: each rotation goes on at once.
 */
class RotationControllerStub : IDisplayWindowRotationController.Stub() {

    override fun onRotateDisplay(
        displayId: Int,
        fromRotation: Int,
        toRotation: Int,
        callback: IDisplayWindowRotationCallback
    ) {
        callback.continueRotateDisplay(toRotation, WindowContainerTransaction())
    }
}

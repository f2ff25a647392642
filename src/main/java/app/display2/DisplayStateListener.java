/*
 * Watches DisplayManager events for the virtual display owned by a VirtualDisplayManager and
 * drives its setup. Events for other displays are ignored by comparing the event id with the
 * virtual display's current id. When the display is added, the listener unregisters itself, turns
 * the display on, marks the manager initialized and fires the one-shot texture and display
 * callbacks. When the display changes, it unregisters and schedules a VirtualDisplayRunnable of
 * kind 1 on the main thread after 256 ms.
 */
package app.display2;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Display;

import io.flutter.view.TextureRegistry;

import virtualdisplay.IntCallback;

import bridge.DisplayBridge;

public final class DisplayStateListener implements DisplayManager.DisplayListener {
    public final VirtualDisplayManager owner;

    public DisplayStateListener(VirtualDisplayManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        VirtualDisplayManager manager = owner;
        VirtualDisplay virtualDisplay = manager.virtualDisplay;
        if (virtualDisplay != null) {
            Display display = virtualDisplay.getDisplay();
            if (display != null && displayId == display.getDisplayId()) {
                // Unregistering first makes this a one-time handler: later add or change events
                // for the same display no longer reach this listener.
                manager.displayManager.unregisterDisplayListener(manager.displayListener);
                VirtualDisplay current = manager.virtualDisplay;
                if (current != null) {
                    current.setDisplayState(true);
                }
                manager.initialized = true;
                // The texture callback fires before the display callback; each is skipped if it
                // was never set.
                IntCallback callback = manager.textureReadyCallback;
                if (callback != null) {
                    DisplayBridge surface = manager.surface;
                    // textureReadyCallback gets the producer id, or -1 without a surface.
                    // displayReadyCallback gets the
                    // display id. Both are cleared after use.
                    callback.invoke(surface != null ? (int) ((TextureRegistry.SurfaceProducer) ((DisplayBridge) surface.producerRef).producerRef).id() : -1);
                }
                manager.textureReadyCallback = null;
                IntCallback closed = manager.displayReadyCallback;
                if (closed != null) {
                    closed.invoke(displayId);
                }
                manager.displayReadyCallback = null;
            }
        }
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        VirtualDisplayManager manager = owner;
        VirtualDisplay virtualDisplay = manager.virtualDisplay;
        if (virtualDisplay != null) {
            Display display = virtualDisplay.getDisplay();
            if (display != null && displayId == display.getDisplayId()) {
                manager.displayManager.unregisterDisplayListener(manager.displayListener);
                // Kind 1 selects the default branch of VirtualDisplayRunnable, which releases the
                // previous surface and reports the producer id to textureChangedCallback.
                manager.context.getMainThreadHandler().postDelayed(new VirtualDisplayRunnable(manager, 1), 256);
            }
        }
    }
}

/*
 * Main-thread steps for a VirtualDisplayManager's virtual display. Kind 0 attaches the manager's
 * current surface to the display, or detaches it when there is none, and then calls resize only
 * while a textureChangedCallback is pending. Any other kind finishes a surface swap: it releases
 * the previous surface and fires textureChangedCallback once with the new producer id.
 */
package app.display2;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import virtualdisplay.IntCallback;

import bridge.DisplayBridge;

public final class VirtualDisplayRunnable implements Runnable {
    public final VirtualDisplayManager owner;
    public final int kind;

    public VirtualDisplayRunnable(VirtualDisplayManager manager,int kind) {
        this.kind = kind;
        this.owner = manager;
    }

    @Override
    public final void run() {

        switch(kind){
            case 0:{
                VirtualDisplay virtualDisplay = this.owner.virtualDisplay;
                DisplayBridge current = this.owner.surface;
                if (virtualDisplay != null) {
                    Surface surface = null;
                    if (current != null) {
                        surface = current.getSurface();
                    }
                    // A null surface is passed when no bridge exists, which detaches the display
                    // from any surface.
                    virtualDisplay.setSurface(surface);
                }
                if (this.owner.textureChangedCallback != null) {
                    this.owner.resize();
                    return;
                }
                return;
            }

            default:{
                // The previous surface is cleared and released in every case.
                DisplayBridge old = this.owner.previousSurface;
                this.owner.previousSurface = null;
                if (old != null) {
                    old.release();
                }
                IntCallback callback = this.owner.textureChangedCallback;
                if (callback != null) {
                    DisplayBridge bridge = this.owner.surface;
                    // Passes the producer id, or -1 when there is no surface; the callback is
                    // cleared after this, so it fires at most once per registration.
                    callback.invoke(bridge != null ? (int)((TextureRegistry.SurfaceProducer)((DisplayBridge) bridge.producerRef).producerRef).id() : -1);
                }
                this.owner.textureChangedCallback = null;
            }
        }
    }
}

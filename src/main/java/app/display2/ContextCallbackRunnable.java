/*
 * Runnable meant to be posted to the main thread that sends a fresh network status snapshot from a
 * ConnectivityPlugin to its DisplayBridge event sink, using the plugin's own context. Every kind
 * value, whether 0, 1 or anything else, runs the same steps, so the kind passed in does not change
 * behaviour.
 */
package app.display2;

import android.content.Context;

import bridge.DisplayBridge;

import app.icon.ConnectivityPlugin;

public final class ContextCallbackRunnable implements Runnable {
    public final int kind;
    public final ConnectivityPlugin holder;

    public ContextCallbackRunnable(ConnectivityPlugin holder,int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch(kind){
            case 0:{
                // The sink is read when the runnable runs, not when it is built, so a sink cleared
                // in between turns the run into a no-op and collectNetworkStatus is never called.
                DisplayBridge bridge = (DisplayBridge) holder.eventSink;
                if (bridge != null) {
                    bridge.notifyDisplay((Context) holder.context, holder.collectNetworkStatus());
                    return;
                }
                return;
            }
            case 1:{
                DisplayBridge bridge = (DisplayBridge) holder.eventSink;
                if (bridge != null) {
                    bridge.notifyDisplay((Context) holder.context, holder.collectNetworkStatus());
                    return;
                }
                return;
            }
            default:{
                DisplayBridge bridge = (DisplayBridge) holder.eventSink;
                if (bridge != null) {
                    bridge.notifyDisplay((Context) holder.context, holder.collectNetworkStatus());
                    return;
                }
                return;
            }
        }
    }
}

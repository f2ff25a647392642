/*
 * Works like ContextCallbackRunnable, but sends the network status snapshot together with a
 * context captured at construction instead of the plugin's context. Both kind branches behave the
 * same.
 */
package app.display2;

import android.content.Context;

import java.util.HashMap;

import bridge.DisplayBridge;

import app.icon.ConnectivityPlugin;

public final class ContextMapRunnable implements Runnable {
    public final int kind;
    public final ConnectivityPlugin holder;
    public final Context context;

    public ContextMapRunnable(ConnectivityPlugin holder, Context context,int kind) {
        this.kind = kind;
        this.holder = holder;
        this.context = context;
    }

    @Override
    public final void run() {
        switch(kind){
            case 0:{
                DisplayBridge bridge = (DisplayBridge) holder.eventSink;
                if (bridge != null) {
                    // The snapshot is taken only when a sink exists and only when the runnable
                    // runs, so it reflects state at dispatch time rather than at posting time.
                    HashMap hashMap = holder.collectNetworkStatus();
                    bridge.notifyDisplay(this.context, hashMap);
                    return;
                }
                return;
            }

            default:{
                DisplayBridge bridge = (DisplayBridge) holder.eventSink;
                if (bridge != null) {
                    bridge.notifyDisplay(this.context, holder.collectNetworkStatus());
                    return;
                }
                return;
            }
        }
    }
}

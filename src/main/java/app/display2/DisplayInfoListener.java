/*
 * Telephony listener that, on each display-info change, posts a ContextCallbackRunnable to the
 * context's main thread handler, so the status is collected and sent to the display bridge there
 * rather than inside the telephony callback.
 */
package app.display2;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;

import app.icon.ConnectivityPlugin;

public final class DisplayInfoListener extends PhoneStateListener {
    public final ConnectivityPlugin holder;

    public DisplayInfoListener(ConnectivityPlugin holder) {
        this.holder = holder;
    }

    @Override
    public final void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        super.onDisplayInfoChanged(telephonyDisplayInfo);
        ConnectivityPlugin holder = this.holder;
        ((Context) holder.context).getMainThreadHandler().post(new ContextCallbackRunnable(holder, 2));
    }
}

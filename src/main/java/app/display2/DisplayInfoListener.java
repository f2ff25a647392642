package app.display2;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;

import displayinfo.DisplayState;

/**
 * Telephony listener that forwards display-info changes to the bridge.
 */
public final class DisplayInfoListener extends PhoneStateListener {
    public final DisplayState holder;

    public DisplayInfoListener(DisplayState holder) {
        this.holder = holder;
    }

    @Override
    public final void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        super.onDisplayInfoChanged(telephonyDisplayInfo);
        DisplayState holder = (DisplayState) this.holder;
        ((Context) holder.context).getMainThreadHandler().post(new ContextCallbackRunnable(holder, 2));
    }
}

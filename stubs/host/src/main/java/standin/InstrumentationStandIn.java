// Stand-in for the system's part of an activity start, which Robolectric only records: each start
// (Context.startActivity, PendingIntent.send) also runs the activity in a root task of Tasks, on
// the display its options name. The activity that last started one for a result is kept, for the
// started one's answer (Chooser).
package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class InstrumentationStandIn extends ShadowInstrumentation {
    static Activity resultTarget;

    @Resetter
    public static void resetResultTarget() {
        resultTarget = null;
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        Instrumentation.ActivityResult result =
                super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        if (target != null && requestCode >= 0) {
            resultTarget = target;
        }
        Tasks.activityStarted(who, intent, options);
        return result;
    }
}

// Stand-in for the system's share sheet (the chooser an app starts with Intent.createChooser): the
// user picks a target, the chooser starts it with the shared intent and sends the IntentSender the
// app gave it, filled in with the chosen component (which an immutable sender drops, as on a device).
// Closed with no pick, it answers the activity that started it RESULT_CANCELED.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

public final class Chooser {
    private Chooser() {}

    /**
     * The user picks "component" (package/class) in the chooser the app started (the oldest open
     * one), or, without "component", closes it.
     */
    @SuppressWarnings("deprecation")
    public static Object pick(Map<String, Object> args) throws IntentSender.SendIntentException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadow.extract(app);
        Intent chooser = shadow.getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadow.getNextStartedActivity();
        }
        if (chooser == null) {
            throw new IllegalStateException("no chooser was started");
        }
        if (args.get("component") == null) {
            ShadowActivity caller = Shadow.extract(InstrumentationStandIn.resultTarget);
            caller.receiveResult(chooser, Activity.RESULT_CANCELED, null);
            return null;
        }
        ComponentName component = ComponentName.unflattenFromString((String) args.get("component"));
        Intent shared = new Intent((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        app.startActivity(shared.setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        if (sender != null) {
            Intent chosen = new Intent();
            chosen.putExtra(Intent.EXTRA_CHOSEN_COMPONENT, component);
            sender.sendIntent(app, 0, chosen, null, null);
        }
        return null;
    }
}

/*
 * Headless fragment that walks the LifecycleCallback objects stored by string key in
 * callbacksByKey on each lifecycle event. Each override calls the Fragment super method first and
 * then visits every stored callback, calling getClass on it, which throws NullPointerException for
 * a null value. On save, each key gets its own nested Bundle in the outgoing state; on create, the
 * nested Bundle for each key is looked up from the incoming state.
 */
package taskapi;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import collections.SimpleArrayMap;

public final class LifecycleCallbackFragment extends Fragment implements LifecycleFragment {


    static {
        new WeakHashMap<>();
    }

    /**
     * Collections.synchronizedMap guards single calls only; the loops below iterate values and
     * entrySet without holding the map's lock.
     */
    public final Map callbacksByKey = Collections.synchronizedMap(new SimpleArrayMap(0));

    @Override
    public final void dump(String str, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strArr) {
        super.dump(str, fileDescriptor, printWriter, strArr);
        for (LifecycleCallback onDump : (Collection<LifecycleCallback>) this.callbacksByKey.values()) {
            onDump.getClass();
        }
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        for (LifecycleCallback onActivityResult : (Collection<LifecycleCallback>) this.callbacksByKey.values()) {
            onActivityResult.getClass();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        for (Map.Entry entry : (Set<Map.Entry>) this.callbacksByKey.entrySet()) {
            LifecycleCallback onCreate = ((LifecycleCallback) entry.getValue());
            Bundle usedbundle = null;
            if (bundle != null) {
                // The per-key bundle stays null when there is no saved state, for example on a
                // first creation.
                usedbundle = bundle.getBundle((String)entry.getKey());
            }
            onCreate.getClass();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        for (LifecycleCallback onDestroy : (Collection<LifecycleCallback>) this.callbacksByKey.values()) {
            onDestroy.getClass();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        for (LifecycleCallback onResume : (Collection<LifecycleCallback>) this.callbacksByKey.values()) {
            onResume.getClass();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A null outgoing bundle skips per-key saving entirely.
        if (bundle != null) {
            for (Map.Entry entry : (Set<Map.Entry>) this.callbacksByKey.entrySet()) {
                // A fresh empty Bundle is stored per key, so on restore onCreate finds an entry
                // for every key present at save time.
                Bundle bundle2 = new Bundle();
                ((LifecycleCallback) entry.getValue()).getClass();
                // Keys are cast to String for putBundle, so a non-String key throws
                // ClassCastException here.
                bundle.putBundle((String) entry.getKey(), bundle2);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        for (LifecycleCallback onStart : (Collection<LifecycleCallback>) this.callbacksByKey.values()) {
            onStart.getClass();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        for (LifecycleCallback onStop : (Collection<LifecycleCallback>) this.callbacksByKey.values()) {
            onStop.getClass();
        }
    }
}

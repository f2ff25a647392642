// Compile-only stand-in for the framework class android.view.inputmethod.InputMethodManager: reportActivityView exists only in API 29-30.
package android.view.inputmethod;

import android.graphics.Matrix;

public final class InputMethodManager {
    InputMethodManager() { throw new RuntimeException("Stub!"); }

    /** API 29-30 only. */
    public void reportActivityView(int childDisplayId, Matrix matrix) { throw new RuntimeException("Stub!"); }
}

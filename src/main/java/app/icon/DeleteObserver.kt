/*
 * Turns the system's package-delete callbacks into a single yes/no reply.
 */
package app.icon

import android.content.pm.IPackageDeleteObserver2
import android.content.Intent
import android.content.pm.PackageManager
import callbacks.ActionReply

/** Tells the callback whether the system removed the package. */
class DeleteObserver(val callback: ActionReply) : IPackageDeleteObserver2.Stub() {
    /**
     * A delete that needs user confirmation is answered false at once.
     */
    override fun onUserActionRequired(intent: Intent?) {
        callback.invoke(false)
    }

    override fun onPackageDeleted(packageName: String?, returnCode: Int, msg: String?) {
        // Only DELETE_SUCCEEDED counts as removed; every other return code answers false.
        callback.invoke(returnCode == PackageManager.DELETE_SUCCEEDED)
    }
}

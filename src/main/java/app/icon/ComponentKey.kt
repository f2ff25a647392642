/*
 * Identifies an activity component per user; the hash is computed once at construction and reused.
 */
package app.icon

import android.content.ComponentName
import android.os.UserHandle

import java.util.Arrays

data class ComponentKey(val componentName: ComponentName, val user: UserHandle) {
    private val cachedHash = Arrays.hashCode(arrayOf(componentName, user))

    override fun hashCode(): Int = cachedHash
}

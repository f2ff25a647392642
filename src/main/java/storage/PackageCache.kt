package storage

import java.util.concurrent.ConcurrentMap

/**
 * Memoized function of package keys: each key's value is computed once, under the storage
 * manager's lock, and kept in map (a null value is not kept).
 */
class PackageCache(
    val storageManager: LockingStorageManager,
    val map: ConcurrentMap<Any, Any>,
    val errorReporter: ErrorReporter,
    val kind: Int
) : (PackageKey) -> Any? {

    override fun invoke(key: PackageKey): Any? {
        map[key]?.let { return it }
        synchronized(storageManager.lock) {
            map[key]?.let { return it }
            val value = try {
                key.compute()
            } catch (e: Exception) {
                throw errorReporter.report(key, e)
            }
            if (value != null) {
                map[key] = value
            }
            return value
        }
    }

    companion object {
        /** Reports a null where a value is required, by throwing; code names the place. */
        @JvmStatic
        fun reportNull(code: Int) {
            throw IllegalStateException("Required value is null (code $code)")
        }
    }
}

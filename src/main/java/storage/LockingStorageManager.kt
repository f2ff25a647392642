package storage

/** Makes memoized functions and lazy values that compute under one lock. */
class LockingStorageManager {
    val lock = Any()

    /** compute, called at most once per key; null results are kept too. */
    fun <K, V> createMemoizedFunction(compute: (K) -> V): (K) -> V {
        val values = HashMap<K, V>()
        return { key ->
            synchronized(lock) {
                if (values.containsKey(key)) {
                    @Suppress("UNCHECKED_CAST")
                    values[key] as V
                } else {
                    compute(key).also { values[key] = it }
                }
            }
        }
    }

    /** compute, called once on first use. */
    fun <T> createLazyValue(compute: () -> T): () -> T {
        val value = lazy(lock, compute)
        return { value.value }
    }
}

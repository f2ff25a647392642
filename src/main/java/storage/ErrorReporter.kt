package storage

/** Reports a failure to compute a cached value. */
class ErrorReporter {
    fun report(key: Any, e: Throwable): RuntimeException =
        IllegalStateException("Computing $key failed", e)
}

package common

/** A ValueCallback for callers that wait for nothing; kind names the caller's level. */
class NoopCallback(val kind: Int) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {}
}

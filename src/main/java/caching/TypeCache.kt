package caching

/** A map that caches types by key, made on first use. */
class TypeCache : Lazy<HashMap<Any, Any>> by lazy({ HashMap<Any, Any>() })

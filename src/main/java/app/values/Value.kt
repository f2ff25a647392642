package app.values

/** A value kept under a predicate. */
open class Value(val value: Any?)

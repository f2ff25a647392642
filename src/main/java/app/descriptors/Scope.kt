package app.descriptors

import app.names.ClassId
import app.names.Key
import app.values.Value

/** A finished node: its key and the values put under each predicate. */
class Scope(val key: Key, val entries: Map<ClassId, Value>)

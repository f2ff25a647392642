package app.names

/** Name of a class, or of a predicate under which a node keeps a value. */
data class ClassId(val name: String)

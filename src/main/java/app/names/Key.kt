package app.names

/** Name of a node. */
data class Key(val name: String)

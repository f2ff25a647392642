package app.graph

import app.values.Value

/** View of a list value kept in a node; items added here show in the node. */
class EntryView(val items: MutableList<Value>)

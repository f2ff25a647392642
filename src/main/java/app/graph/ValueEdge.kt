package app.graph

import app.names.ClassId
import app.names.Key
import app.values.Value

/** Receives the values of one node, predicate by predicate; attach ends the node. */
interface ValueEdge {
    fun putValue(predicate: ClassId, value: Any?)

    fun putEdge(predicate: ClassId, localNode: Key, remoteNode: ClassId)

    /** Receiver of a nested node kept under predicate. */
    fun getEdge(localNode: Key, predicate: ClassId): ValueEdge?

    /** View of a list kept under predicate. */
    fun getEntry(predicate: ClassId): EntryView

    fun setEntry(predicate: ClassId, item: Value)

    fun attach()
}

package app.store

import app.descriptors.Scope
import app.graph.EntryView
import app.graph.ValueEdge
import app.icon.ConnectivityPlugin
import app.names.ClassId
import app.names.Key
import app.values.Value

/** Keeps the values of the node key; attach adds the finished node to results. */
class Store(val key: Key, val results: MutableList<Scope>) : ValueEdge {
    val entries = HashMap<ClassId, Value>()

    override fun putValue(predicate: ClassId, value: Any?) {
        entries[predicate] = Value(value)
    }

    override fun putEdge(predicate: ClassId, localNode: Key, remoteNode: ClassId) {
        entries[predicate] = Value(localNode to remoteNode)
    }

    /** The nested node goes to its own Store; when it ends it is kept here under predicate. */
    override fun getEdge(localNode: Key, predicate: ClassId): ValueEdge? {
        val nested = ArrayList<Scope>()
        return ConnectivityPlugin(Store(localNode, nested), this, predicate, nested)
    }

    override fun getEntry(predicate: ClassId): EntryView {
        val items = ArrayList<Value>()
        entries[predicate] = Value(items)
        return EntryView(items)
    }

    override fun setEntry(predicate: ClassId, item: Value) {
        entries[predicate] = item
    }

    override fun attach() {
        results.add(Scope(key, entries))
    }
}

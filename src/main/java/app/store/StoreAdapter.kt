package app.store

import app.annotations.Mapper
import app.icon.ConnectivityPlugin

/** Type resolution of a module's Java code: the context c and its type-parameter resolver. */
class StoreAdapter(val c: ConnectivityPlugin, val typeParameterResolver: Mapper)

package app.values

import app.descriptors.Scope

/** A value that is a finished nested node. */
class ValueWrapper(scope: Scope) : Value(scope)

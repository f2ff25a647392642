/*
 * Resolves a Java type parameter reference to its descriptor, or to null.
 */
package app.annotations

import descriptors.TypeParameterDescriptor
import javamodel.TypeParameterRef

/** Resolves Java type parameters. */
interface Mapper {
    fun map(javaTypeParameter: TypeParameterRef): TypeParameterDescriptor?
}

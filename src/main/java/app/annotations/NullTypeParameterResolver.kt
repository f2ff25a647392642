/*
 * Resolves no type parameter: map returns null for every input, and both companion instances
 * behave identically.
 */
package app.annotations

import descriptors.TypeParameterDescriptor
import javamodel.TypeParameterRef

class NullTypeParameterResolver : Mapper {

    companion object {
        @JvmField
        val INSTANCE = NullTypeParameterResolver()
        @JvmField
        val INSTANCE_COPY = NullTypeParameterResolver()
    }

    override fun map(javaTypeParameter: TypeParameterRef): TypeParameterDescriptor? {
        return null
    }
}

package descriptors

/** A resolved type parameter. */
interface TypeParameterDescriptor

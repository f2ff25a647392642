/*
 * Declares the annotations of one element, iterable and searchable by class name.
 */
package annotationmodel

import names.FqName

/** The annotations of one element. */
interface Annotations : Iterable<AnnotationDescriptor> {
    fun findAnnotation(fqName: FqName): AnnotationDescriptor?

    fun hasAnnotation(fqName: FqName): Boolean

    fun isEmpty(): Boolean
}

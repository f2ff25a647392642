package functions

import annotationmodel.AnnotationDescriptor
import javamodel.JavaAnnotation

/** Kind 17 resolves a Java annotation of target's owner; an unresolved annotation class gives null. */
class JavaAnnotationFunction(val kind: Int, val target: Any) : (JavaAnnotation) -> AnnotationDescriptor? {
    override fun invoke(annotation: JavaAnnotation): AnnotationDescriptor? {
        val fqName = annotation.fqName ?: return null
        return AnnotationDescriptor(fqName)
    }
}

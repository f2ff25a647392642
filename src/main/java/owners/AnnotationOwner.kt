package owners

import javamodel.JavaAnnotation
import names.FqName

/** A Java element that carries annotations. */
interface AnnotationOwner {
    val annotations: Collection<JavaAnnotation>

    fun findAnnotation(fqName: FqName): JavaAnnotation?
}

package mapping

import annotationmodel.AnnotationDescriptor
import app.icon.ConnectivityPlugin
import names.FqName
import owners.AnnotationOwner

/** Finds the Java annotation that stands for a Kotlin annotation. */
object AnnotationMapper {
    /** Kotlin annotation names and the Java annotations that stand for them. */
    private val javaNames = mapOf(
        FqName("kotlin.Deprecated") to FqName("java.lang.Deprecated"),
        FqName("kotlin.annotation.Target") to FqName("java.lang.annotation.Target"),
        FqName("kotlin.annotation.Retention") to FqName("java.lang.annotation.Retention"),
        FqName("kotlin.annotation.MustBeDocumented") to FqName("java.lang.annotation.Documented")
    )

    /** The Kotlin annotation fqName, when owner carries the Java annotation that stands for it. */
    fun findMappedAnnotation(fqName: FqName, owner: AnnotationOwner, c: ConnectivityPlugin): AnnotationDescriptor? {
        val javaName = javaNames[fqName] ?: return null
        owner.findAnnotation(javaName) ?: return null
        return AnnotationDescriptor(fqName)
    }
}

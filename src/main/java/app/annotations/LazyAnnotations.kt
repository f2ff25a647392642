/*
 * Exposes an owner's annotations as descriptors, converting each raw annotation through a memoized
 * function built on the module's locking storage manager. Lookup by name first converts the
 * owner's exact match and otherwise asks AnnotationMapper for a mapped annotation. Iteration
 * yields every converted annotation followed by one mapped annotation, with nulls dropped. isEmpty
 * checks only the owner's raw list, not the mapped fallback.
 */
package app.annotations

import annotationmodel.AnnotationDescriptor
import annotationmodel.Annotations
import app.icon.ConnectivityPlugin
import builtins.StandardFqNames
import functions.JavaAnnotationFunction
import mapping.AnnotationMapper
import names.FqName
import owners.AnnotationOwner
import storage.LockingStorageManager
import util.BitmapUtils

class LazyAnnotations(
    val c: ConnectivityPlugin,
    val annotationOwner: AnnotationOwner,
    val includeTypeUse: Boolean
) : Annotations {

    /**
     * Both casts require c.context to be a ModuleContext whose storageManager is a
     * LockingStorageManager; any other type throws ClassCastException while the object is being
     * built.
     */
    val annotationCache = ((c.context as ModuleContext).storageManager as LockingStorageManager)
        .createMemoizedFunction(JavaAnnotationFunction(17, this))

    override fun findAnnotation(fqName: FqName): AnnotationDescriptor? {
        val owner = annotationOwner
        // 1. Try to find it exactly as requested
        val annotation = owner.findAnnotation(fqName)
        if (annotation != null) {
            // A null conversion does not end the lookup; control falls through to the mapped
            // search below.
            val result = annotationCache(annotation) as AnnotationDescriptor?
            if (result != null) {
                return result
            }
        }

        // 2. Fall back to the mapped annotation for this name
        return AnnotationMapper.findMappedAnnotation(fqName, owner, c)
    }

    override fun hasAnnotation(fqName: FqName): Boolean =
        BitmapUtils.hasAnnotation(this, fqName)

    override fun isEmpty(): Boolean =
        annotationOwner.annotations.isEmpty()

    override fun iterator(): Iterator<AnnotationDescriptor> {
        val owner = annotationOwner
        val mapped = owner.annotations.asSequence().map(annotationCache)
        val extra = AnnotationMapper.findMappedAnnotation(StandardFqNames.mappedAnnotationName, owner, c)
        // The mapped annotation is looked up once per iterator call and placed last, after all
        // converted annotations.
        return sequenceOf(mapped, sequenceOf(extra)).flatten().filterNotNull().iterator()
    }
}

package javamodel

import names.FqName

/** An annotation as written in Java code. */
interface JavaAnnotation {
    /** Name of the annotation's class, or null when that class cannot be resolved. */
    val fqName: FqName?
}

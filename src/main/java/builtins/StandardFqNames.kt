package builtins

import names.FqName

/** Names of built-in Kotlin classes. */
object StandardFqNames {
    /** The Kotlin annotation that a Java annotation stands for on every element. */
    val mappedAnnotationName = FqName("kotlin.Deprecated")
}

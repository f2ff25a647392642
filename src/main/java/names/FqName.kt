package names

/** Fully qualified name of a package, class or annotation, dot-separated. */
data class FqName(val name: String)

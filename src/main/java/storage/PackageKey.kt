package storage

import names.FqName

/** Cache key of a package: equal by fqName; compute makes the package's value. */
class PackageKey(val fqName: FqName, val compute: () -> Any?) {
    override fun equals(other: Any?): Boolean = other is PackageKey && other.fqName == fqName

    override fun hashCode(): Int = fqName.hashCode()

    override fun toString(): String = fqName.name
}

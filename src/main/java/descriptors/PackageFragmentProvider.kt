/*
 * Looks up packages by name. collectPackageFragments adds to the list the caller passes in instead
 * of returning one, and getPackageMembers takes a nameFilter callback.
 */
package descriptors

import callbacks.ValueCallback
import metadata.descriptors.FacadeContext
import names.FqName

import java.util.ArrayList

/** Gives the package fragments of a package name. */
interface PackageFragmentProvider {
    fun collectPackageFragments(fqName: FqName, list: ArrayList<FacadeContext>)

    fun containsPackage(fqName: FqName): Boolean

    fun getPackageMembers(fqName: FqName, nameFilter: ValueCallback): Collection<*>
}

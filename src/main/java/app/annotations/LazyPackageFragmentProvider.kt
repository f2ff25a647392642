/*
 * Serves package fragments for one module, keyed by package name. The constructor builds the
 * shared ConnectivityPlugin with a type-parameter resolver that resolves nothing, plus a
 * PackageCache over the module's locking storage manager. Every query then goes through
 * getPackageFragment, which wraps the name and a PackageLookup in a PackageKey and asks the cache.
 * A null from the cache is reported and turned into a NullPointerException, so callers never
 * receive null.
 */
package app.annotations

import app.icon.ConnectivityPlugin
import caching.TypeCache
import callbacks.ValueCallback
import descriptors.PackageFragmentProvider
import javamodel.PackageReference
import lookups.PackageLookup
import metadata.descriptors.FacadeContext
import names.FqName
import storage.ErrorReporter
import storage.LockingStorageManager
import storage.PackageCache
import storage.PackageKey

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

class LazyPackageFragmentProvider(components: ModuleContext) : PackageFragmentProvider {

    val c: ConnectivityPlugin

    // Caches package fragments by package key
    val packageFragmentCache: PackageCache

    init {
        this.c = ConnectivityPlugin(
            components,
            NullTypeParameterResolver.INSTANCE_COPY,
            TypeCache()
        )
        packageFragmentCache = PackageCache(
            components.storageManager as LockingStorageManager,
            ConcurrentHashMap(3, 1.0f, 2),
            ErrorReporter(),
            0
        )
    }

    override fun collectPackageFragments(fqName: FqName, list: ArrayList<FacadeContext>) {
        val fragment = getPackageFragment(fqName)
        // Adds exactly one fragment per call; a missing fragment throws before anything is added.
        list.add(fragment)
    }

    override fun containsPackage(fqName: FqName): Boolean {
        return false
    }

    fun getPackageFragment(fqName: FqName): FacadeContext {
        val packageRef = PackageReference(fqName)

        val packageLookup = PackageLookup(17, this, packageRef)

        // Looks up the package in the cache.
        val fragment = packageFragmentCache(PackageKey(fqName, packageLookup))
        if (fragment == null) {
            PackageCache.reportNull(3)
            throw NullPointerException()
        }
        return fragment as FacadeContext
    }

    override fun getPackageMembers(fqName: FqName, nameFilter: ValueCallback): Collection<*> {
        // A null member list becomes an empty list, so callers never see null.
        val list = getPackageFragment(fqName).packageMembers.invoke() as List<*>?
        return list ?: emptyList<Any>()
    }

    override fun toString(): String {
        return "LazyJavaPackageFragmentProvider of module ${(c.context as ModuleContext).module}"
    }
}

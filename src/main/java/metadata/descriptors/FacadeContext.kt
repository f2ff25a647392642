package metadata.descriptors

import app.annotations.ModuleContext
import app.icon.ConnectivityPlugin
import javamodel.PackageReference
import names.FqName

/**
 * Package fragment of one Java package. packageMembers gives the names of its direct sub-packages,
 * as the packages defined so far show them, computed once.
 */
class FacadeContext(c: ConnectivityPlugin, val packageRef: PackageReference) {
    val packageMembers: () -> List<FqName> =
        (c.context as ModuleContext).storageManager.createLazyValue {
            val name = packageRef.fqName.name
            val prefix = if (name.isEmpty()) "" else "$name."
            @Suppress("DEPRECATION")
            Package.getPackages()
                .filter { it.name.length > prefix.length && it.name.startsWith(prefix) }
                .map { it.name.substring(prefix.length).substringBefore('.') }
                .distinct()
                .map { FqName(prefix + it) }
        }
}

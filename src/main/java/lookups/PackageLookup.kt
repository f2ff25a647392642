package lookups

import app.annotations.LazyPackageFragmentProvider
import javamodel.PackageReference
import metadata.descriptors.FacadeContext

/** Kind 17 makes the package fragment of packageRef for provider. */
class PackageLookup(
    val kind: Int,
    val provider: LazyPackageFragmentProvider,
    val packageRef: PackageReference
) : () -> FacadeContext {
    override fun invoke(): FacadeContext = FacadeContext(provider.c, packageRef)
}

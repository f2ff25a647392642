package javamodel

import names.FqName

/** A Java package, by name. */
class PackageReference(val fqName: FqName)

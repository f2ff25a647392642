package annotationmodel

import names.FqName

/** A resolved annotation, named by its class. */
class AnnotationDescriptor(val fqName: FqName)

package app.function

/** Three-argument callback, such as (viewId, displayId, packageName) once a display exists. */
interface PackageCallback {
    operator fun invoke(arg1: Any, arg2: Any, arg3: Any): Any
}

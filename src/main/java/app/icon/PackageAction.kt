package app.icon

/** Package broadcast kinds; the ordinal is what the Dart side receives as "action". */
enum class PackageAction { ADDED, REMOVED, CHANGED, UPDATED, UNKNOWN }

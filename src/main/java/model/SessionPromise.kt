package model

/** What an install in progress shows before its app exists: package, label, icon and progress. */
data class SessionPromise(
    val packageName: String?,
    val label: CharSequence?,
    val icon: ByteArray?,
    val progress: Float?
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "packageName" to packageName,
        "label" to label?.toString(),
        "icon" to icon,
        "progress" to progress,
    )
}

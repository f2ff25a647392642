package util

import kotlin.reflect.KType
import kotlin.reflect.full.withNullability

/** Helpers for comparing reflected types. */
object TypeUtils {
    /** The type without its nullability, so that `T`, `T?` and a Java platform `T!` compare equal. */
    @JvmStatic
    fun normalizeType(type: KType): KType = type.withNullability(false)
}

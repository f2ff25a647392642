/*
 * isEmpty and isBlank answer true for null, so callers need no null check first.
 */
package strings

/** Null-safe text checks. */
object StringUtils {
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()

    fun isBlank(text: CharSequence?): Boolean = text == null || text.isBlank()

    fun trim(text: String): CharSequence = text.trim()
}

/*
 * Throws IllegalStateException with the given message when a condition is false.
 */
package checks

object StateChecks {
    fun checkState(message: String, expression: Boolean) {
        if (!expression) throw IllegalStateException(message)
    }
}

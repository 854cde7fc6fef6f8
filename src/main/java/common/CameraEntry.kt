/*
 * Holds a camera's ids; getId returns the first and throws on an empty list.
 */
package common

data class CameraEntry(val ids: List<String>, val other: Any?) {
    fun getId(): String = ids[0]
}

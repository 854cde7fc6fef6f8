/*
 * Holds an image's tag, tag set and timestamp, and exposes the timestamp through a getter.
 */
package metadata

import shared.TagSet

class FixedImageInfo(val tag: Any?, val tags: TagSet, private val timestamp: Long) {
    fun getTimestamp(): Long = timestamp
}

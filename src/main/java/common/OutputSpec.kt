/*
 * Describes an output by size, crop and rotation, compared by value.
 */
package common

import android.graphics.Rect
import android.util.Size

data class OutputSpec(val size: Size, val crop: Rect, val rotation: Int)

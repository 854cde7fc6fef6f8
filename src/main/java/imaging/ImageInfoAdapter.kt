/*
 * Holds one FixedImageInfo, passed in when the object is constructed.
 */
package imaging

import metadata.FixedImageInfo

class ImageInfoAdapter(val info: FixedImageInfo)

/*
 * Declares a builder that takes extras, flags and a link URI, then builds a holder wrapping a
 * ContentHolder.
 */
package contentinfo

import android.net.Uri
import android.os.Bundle
import common.ContentHolder

interface ContentBuilder {
    fun setExtras(p0: Bundle)

    fun setFlags(p0: Int)

    fun setLinkUri(p0: Uri)

    fun buildContent(): ContentInfoHolder
}

class ContentInfoHolder(val holder: ContentHolder)

/*
 * Wraps a single platform ContentInfo value inside a holder class.
 */
package common

import android.view.ContentInfo

class ContentHolder(val info: ContentInfo)

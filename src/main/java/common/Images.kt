/*
 * Wraps a platform ImageReader and its images. ImageSource returns each acquired Image as a
 * CapturedImage, whose getInfo builds a FixedImageInfo from the image's timestamp. ImageWrapper
 * pairs a captured image with a size and info, and closing the wrapper closes the image.
 * ImageSource turns the reader's image-available signal into a Runnable run on an executor, and
 * CallbackRelay is a Runnable that forwards to an ImageAvailableListener.
 */
package common

import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import imaging.ImageInfoAdapter
import metadata.FixedImageInfo
import shared.ImageAvailableListener
import shared.ImageReaderHandle
import shared.TagSet
import java.util.concurrent.Executor

interface ImageCloser {
    fun close()
}

class CapturedImage(private val image: Image) {
    val width: Int get() = image.width
    val height: Int get() = image.height

    fun getInfo(): FixedImageInfo = FixedImageInfo(null, TagSet.EMPTY, image.timestamp)

    fun close() = image.close()
}

class ImageWrapper(val image: CapturedImage, val size: Size, val info: ImageInfoAdapter) : ImageCloser {
    override fun close() = image.close()
}

class ImageSource(private val reader: ImageReader) {
    /**
     * acquireLatestImage skips to the newest image, and both acquire methods return null when the
     * reader has none.
     */
    fun acquireLatestImage(): CapturedImage? = reader.acquireLatestImage()?.let(::CapturedImage)

    fun acquireNextImage(): CapturedImage? = reader.acquireNextImage()?.let(::CapturedImage)

    fun getWidth(): Int = reader.width

    fun getHeight(): Int = reader.height

    fun getImageFormat(): Int = reader.imageFormat

    fun getMaxImages(): Int = reader.maxImages

    fun getSurface(): Surface = reader.surface

    fun close() = reader.close()

    /** Each image-available signal of the reader runs the listener on the executor. */
    fun addListener(listener: Runnable, executor: Executor) {
        // With a null handler, the reader delivers its signal on the calling thread's looper, and
        // the executor then runs the listener.
        reader.setOnImageAvailableListener({ executor.execute(listener) }, null)
    }

    fun discard() = reader.setOnImageAvailableListener(null, null)
}

/** The listener that an ImageSource runs: tells the target that the source has an image. */
class CallbackRelay(val kind: Int, val source: Any?, val target: Any?) : Runnable {
    override fun run() = (target as ImageAvailableListener).onImageAvailable(source as ImageReaderHandle)
}

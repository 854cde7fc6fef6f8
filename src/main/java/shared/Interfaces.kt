package shared

import android.view.Surface
import common.ImageWrapper
import java.util.concurrent.Executor

/** Handed in: makes the cameras of the given ids and tells which it has. */
interface CameraFactory {
    fun updateIds(ids: List<String>)

    fun getIds(): List<String>
}

/** Handed in: asks the source for the present cameras again. */
fun interface RefreshTrigger {
    fun trigger()
}

/** Handed in: takes the new list of camera ids. */
fun interface CameraListUpdater {
    fun update(ids: List<String>)
}

interface PresenceObserver {
    fun updateCameras(p0: Any?)

    fun onError(p0: Throwable)
}

/** Handed in: told when a reader has an image. */
fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderHandle)
}

interface ImageReaderHandle {
    /**
     * Null when the reader has no image ready.
     */
    fun acquireLatestImage(): ImageWrapper?

    fun acquireNextImage(): ImageWrapper?

    fun getWidth(): Int

    fun getHeight(): Int

    fun getImageFormat(): Int

    fun getMaxImages(): Int

    fun getSurface(): Surface

    fun addListener(callback: ImageAvailableListener, executor: Executor)

    /**
     * Stops the image signals; the reader stays usable until close.
     */
    fun discard()

    fun close()
}

class TagSet private constructor() {
    companion object {
        @JvmField
        val EMPTY = TagSet()
    }
}

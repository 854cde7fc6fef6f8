/*
 * Checks how presence updates pass through the observer into the factory, the repository, the
 * listeners and CameraPresenceState. It covers rollback when a listener fails and refreshes that
 * happen only while the state is active. It also checks how a reader built on ImageSource delivers
 * frames and wrapped images. Frames are drawn into the reader's surface, and the main looper is
 * idled so that the reader's signal runs.
 */
package app.core

import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import android.util.Size
import common.CameraEntry
import common.ImageSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shared.CameraFactory
import shared.CameraPresenceState
import shared.RefreshTrigger

@RunWith(RobolectricTestRunner::class)
class CameraAndImageTest {
    /**
     * A CameraFactory whose updateIds can be made to fail; known records the last ids it accepted.
     */
    private class Factory : CameraFactory {
        var known = listOf<String>()
        var fails = false

        override fun updateIds(ids: List<String>) {
            check(!fails)
            known = ids
        }

        override fun getIds() = known
    }

    /**
     * Each id becomes an entry holding only that id, so cameras("0", "1") gives two one-id
     * entries.
     */
    private fun cameras(vararg ids: String) = ids.map { CameraEntry(listOf(it), null) }

    private val factory = Factory()
    private val repositoryCalls = mutableListOf<List<String>>()
    private var refreshes = 0
    /**
     * The repository updater records every list it receives and the trigger counts refreshes, so
     * each test can check both.
     */
    private val state = CameraPresenceState(factory) { repositoryCalls.add(it) }.apply { refreshTrigger = RefreshTrigger { refreshes++ } }
    private val observer = Dispatcher(1, state)

    @Test
    fun updateReachesEveryUpdaterAndListener() {
        val listenerCalls = mutableListOf<List<String>>()
        val changes = mutableListOf<Pair<Set<CameraEntry>, Set<CameraEntry>>>()
        state.dependentListeners.add { listenerCalls.add(it) }
        state.changeListeners.add { added, removed -> changes.add(added to removed) }
        observer.updateCameras(cameras("0", "1"))
        // Going from ["0", "1"] to ["1", "2"] adds "2" and removes "0", which is the pair the last
        // change must hold.
        observer.updateCameras(cameras("1", "2"))

        assertEquals(listOf("1", "2"), factory.known)
        assertEquals(listOf(listOf("0", "1"), listOf("1", "2")), repositoryCalls)
        // Dependent listeners receive the same lists, in the same order, as the repository.
        assertEquals(repositoryCalls, listenerCalls)
        assertEquals(cameras("1", "2"), state.presences)
        assertEquals(setOf("1", "2"), state.presentIds)
        assertEquals(cameras("2").toSet() to cameras("0").toSet(), changes.last())
    }

    @Test
    fun failingListenerRollsBack() {
        var fail = false
        state.dependentListeners.add { if (fail) throw IllegalStateException("listener") }
        observer.updateCameras(cameras("0"))
        fail = true
        // The repository receives ["1"] and then ["0"] again once the listener fails, so presences
        // and ids stay at ["0"].
        observer.updateCameras(cameras("1"))

        assertEquals(listOf(listOf("0"), listOf("1"), listOf("0")), repositoryCalls)
        assertEquals(cameras("0"), state.presences)
        assertEquals(setOf("0"), state.presentIds)

        fail = false
        state.changeListeners.add { _, _ -> throw IllegalStateException("change listener") }
        // A change listener that throws also leaves presences and ids at the last good list.
        observer.updateCameras(cameras("2"))
        assertEquals(cameras("0"), state.presences)
        assertEquals(setOf("0"), state.presentIds)
    }

    @Test
    fun factoryFailureAndErrorsOnlyRefreshWhileActive() {
        factory.fails = true
        // The factory throws, so presences stay empty and the refresh trigger fires once.
        observer.updateCameras(cameras("0"))
        assertEquals(1, refreshes)
        assertEquals(emptyList<CameraEntry>(), state.presences)
        observer.onError(RuntimeException("source"))
        assertEquals(2, refreshes)

        // Once the state is inactive, neither updates nor errors reach the trigger, and no update
        // reached the repository at any point in this test.
        state.isActive.set(false)
        factory.fails = false
        observer.updateCameras(cameras("0"))
        observer.onError(RuntimeException("source"))
        assertEquals(2, refreshes)
        assertEquals(emptyList<List<String>>(), repositoryCalls)
    }

    private fun drawFrame(reader: Dispatcher) {
        val surface = reader.getSurface()
        // Posting one locked canvas gives the reader one frame, and idling runs the signal that
        // was posted to the main looper.
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun imageReachesListenerAndComesWrapped() {
        val reader = Dispatcher(4, ImageSource(ImageReader.newInstance(4, 3, PixelFormat.RGBA_8888, 2)))
        val seen = mutableListOf<Any>()
        // Runnable::run runs the listener on the calling thread, so seen fills during the idle;
        // the listener is handed the reader itself.
        reader.addListener({ seen.add(it) }, Runnable::run)
        drawFrame(reader)

        assertEquals(listOf<Any>(reader), seen)
        assertEquals(listOf(4, 3, PixelFormat.RGBA_8888, 2),
            listOf(reader.getWidth(), reader.getHeight(), reader.getImageFormat(), reader.getMaxImages()))
        val image = reader.acquireLatestImage()!!
        assertEquals(Size(4, 3), image.size)
        assertEquals(1L, image.info.info.getTimestamp())

        // With the listener removed, a second frame adds nothing to seen.
        reader.discard()
        drawFrame(reader)
        assertEquals(1, seen.size)
        reader.close()
    }

    @Test
    fun failedFutureClosesItsImage() {
        val reader = Dispatcher(4, ImageSource(ImageReader.newInstance(4, 3, PixelFormat.RGBA_8888, 1)))
        drawFrame(reader)
        // The failure handler is expected to close the image it was given, which frees the
        // reader's single slot.
        Dispatcher(5, reader.acquireNextImage()).onFailure(RuntimeException("future"))
        drawFrame(reader)
        // With one image allowed, the next is given only once the first was closed.
        assertNotNull(reader.acquireNextImage())
    }
}

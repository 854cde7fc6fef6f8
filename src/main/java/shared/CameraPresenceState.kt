/*
 * Holds the camera list, the ids seen as present and the listeners to notify, with isActive
 * starting as true.
 */
package shared

import common.CameraEntry
import java.util.concurrent.atomic.AtomicBoolean

/** Which cameras are present, and who is told when that changes. */
class CameraPresenceState(val cameraFactory: CameraFactory?, val cameraRepository: CameraListUpdater?) {
    val isActive = AtomicBoolean(true)
    var refreshTrigger: RefreshTrigger? = null
    val dependentListeners = mutableListOf<CameraListUpdater>()
    val changeListeners = mutableListOf<(added: Set<CameraEntry>, removed: Set<CameraEntry>) -> Unit>()
    var presences: List<CameraEntry> = emptyList()
    /**
     * Keeps insertion order, and an id added twice is stored once.
     */
    val presentIds = linkedSetOf<String>()

    fun addCamera(id: String) {
        presentIds.add(id)
    }

    fun removeCamera(id: String) {
        presentIds.remove(id)
    }

    fun notifyChanged(added: Set<CameraEntry>, removed: Set<CameraEntry>) {
        // Calls listeners in the order they were added; one that throws stops the rest, and the
        // exception reaches the caller.
        changeListeners.forEach { it(added, removed) }
    }
}

/*
 * Declares a task that deletes old events and returns an untyped result.
 */
package sync

interface GuardedTask {
    fun deleteOldEvents(): Any?
}
